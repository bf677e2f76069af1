package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the courses table.
 */
@Serializable
data class Course(
    val id: String,
    @SerialName("course_name") val courseName: String,
    val description: String? = null,
    val tier: CourseTier = CourseTier.Essential,
    val icon: String? = null,
    @SerialName("cover_image") val coverImage: String? = null
)

/**
 * The columns sent when a course is created; the database fills in the id.
 */
@Serializable
data class NewCourse(
    @SerialName("course_name") val name: String,
    val description: String,
    val tier: CourseTier,
    val icon: String,
    @SerialName("cover_image") val coverImage: String
)
