/*
 * Holds a video's id, URL, title and optional length in seconds.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

/**
 * Keys match property names; a missing duration_seconds decodes as null.
 */
@Serializable
data class MaterialVideoDto(
    val id: String,
    val video_url: String,
    val title: String,
    val duration_seconds: Int? = null
)
