/*
 * Serializable record linking a user to a course, with a completion flag and an enrollment instant
 * in ISO-8601 text.
 */
package com.obrinix.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class Enrollment(
    val user_id: String,
    val course_id: String,
    val completed: Boolean,
    @Serializable(with = InstantIso8601Serializer::class) val enrolled_at: Instant
)
