package com.obrinix.model

import kotlinx.serialization.Serializable

/** Serialisierbarer Spiegel von [Note]. */
@Serializable
data class NoteDto(
    val id: String,
    val name: String,
    val content: String
)
