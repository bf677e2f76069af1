/*
 * Pairs a note with its topic, mapped from the serial keys topic_notes and topics.
 */
package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MaterialDetailsDto(
    @SerialName("topic_notes") val note: NoteDto,
    @SerialName("topics") val topic: TopicWithModuleDto
)
