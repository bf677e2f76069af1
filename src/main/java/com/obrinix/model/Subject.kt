/*
 * Serializable subject record in which only the description and icon may be null.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

@Serializable
data class Subject(
    val id: String,
    val name: String,
    val description: String?,
    val icon: String?
)
