/*
 * A serializable group lesson record whose snake_case property names become its serialized keys;
 * only description and link may be null.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupLesson(
    val id: String,
    val subject_id: String,
    val teacher_id: String,
    val lesson_date: String,
    val title: String,
    val description: String?,
    val duration: Int,
    val created_at: String,
    val link: String?
)
