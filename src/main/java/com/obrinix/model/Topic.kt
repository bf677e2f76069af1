/*
 * Holds one topic record for kotlinx.serialization, mapping snake_case keys such as module_id and
 * created_at to camelCase properties.
 */
package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only description has a default value, so it is the only property that can be left out when
 * building a Topic in code.
 */
@Serializable
data class Topic(
    val id: String,
    @SerialName("module_id") val moduleId: String,
    @SerialName("in_order") val inOrder: Int,
    val name: String,
    val description: String? = null,
    val icon: String?,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String
)
