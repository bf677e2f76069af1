/*
 * Serializable question set with a required id and an optional description that defaults to null.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestionSetDto(
    val id: String,
    val description: String? = null,
)
