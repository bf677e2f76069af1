package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Links one course with one subject. */
@Serializable
data class CourseSubject(
    @SerialName("course_id") val courseId: String,
    @SerialName("subject_id") val subjectId: String
)
