/*
 * Serializable record holding one topic reference, serialized under the key topic_id.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

@Serializable
data class TopicMaterialReferenceDto(
    val topic_id: String
)
