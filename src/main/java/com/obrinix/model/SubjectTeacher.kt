/*
 * Serializable link between one subject and one teacher, read from the snake_case keys subject_id
 * and teacher_id.
 */
package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubjectTeacher(
    @SerialName("subject_id") val subjectId: String,
    @SerialName("teacher_id") val teacherId: String
)
