/*
 * Carries a note's id, name and content as serializable strings.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

@Serializable
data class MaterialNoteDto(
    val id: String,
    val name: String,
    val content: String
)
