/*
 * Serializable note holding its markdown text and topic materials, mapping the wire keys
 * markdown_content and topic_materials onto these properties.
 */
package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NoteWithModuleDto(
    val id: String,
    val name: String,
    @SerialName("markdown_content")
    val content: String,
    @SerialName("topic_materials")
    val topicMaterials: List<TopicMaterialWithModuleDto>
)
