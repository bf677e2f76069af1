package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the modules table. color is an ARGB value, null for the theme's colour.
 */
@Serializable
data class Module(
    val id: String,
    @SerialName("subject_id") val subjectId: String,
    @SerialName("in_order") val inOrder: Int,
    val name: String,
    val color: Int? = null
)

/**
 * A module with its topics embedded (select "*, topics(*)").
 */
@Serializable
data class ModuleWithTopics(
    val id: String,
    @SerialName("subject_id") val subjectId: String,
    @SerialName("in_order") val inOrder: Int,
    val name: String,
    val color: Int? = null,
    val topics: List<Topic> = emptyList()
)

/**
 * A topic with its module embedded (select "*, modules(*)").
 */
@Serializable
data class TopicWithModuleDto(
    val id: String,
    @SerialName("module_id") val moduleId: String,
    @SerialName("in_order") val inOrder: Int,
    val name: String,
    val description: String? = null,
    val icon: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("modules") val module: Module
)
