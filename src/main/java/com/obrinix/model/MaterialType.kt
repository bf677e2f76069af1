/*
 * Lists the three material kinds; each serializes under its lowercase constant name.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

@Serializable
enum class MaterialType {
    video,
    note,
    quiz
}
