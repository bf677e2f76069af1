/*
 * Holds one user's spaced-repetition scheduling record for a single question. Serialization uses
 * snake_case keys and writes both timestamps as ISO-8601 text, with lastAnsweredTimestamp left
 * null until an answer exists.
 */
package com.obrinix.model

import com.obrinix.domain.SpacedRepetitionConfig
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId, questionId and nextReviewTimestamp are required when decoding; missing fields take
 * their defaults, with easeFactor drawn from SpacedRepetitionConfig.
 */
@Serializable
data class UserRepetitionState(
    @SerialName("user_id") val userId: String,
    @SerialName("question_id") val questionId: String,
    @SerialName("next_review_timestamp") @Serializable(with = InstantIso8601Serializer::class) val nextReviewTimestamp: Instant,
    @SerialName("last_answered_timestamp") @Serializable(with = InstantIso8601Serializer::class) val lastAnsweredTimestamp: Instant? = null,
    @SerialName("current_interval_seconds") val currentIntervalSeconds: Int = 0,
    @SerialName("ease_factor") val easeFactor: Float = SpacedRepetitionConfig.initialEaseFactor,
    @SerialName("lapses") val lapses: Int = 0,
    @SerialName("status") val status: String = "NEW",
    @SerialName("learning_step") val learningStep: Int = 0
)
