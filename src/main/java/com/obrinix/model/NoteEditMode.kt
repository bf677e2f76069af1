/*
 * Serializable choice among three modes: viewing, or editing either source or preview.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

@Serializable
enum class NoteEditMode { Viewing, EditingSource, EditingPreview }
