/*
 * Serializable wrapper whose single topic is read from and written to key topics.
 */
package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TopicMaterialWithModuleDto(
    @SerialName("topics")
    val topic: TopicWithModuleDto
)
