/*
 * Serializable pair: subjectUUID, stored under the key "subject", and a topic string.
 */
package com.obrinix.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SubjectUUIDTopicPair(
    @SerialName("subject") val subjectUUID: String,
    val topic: String
)
