/*
 * Contract for the practice screen's data: filter options, fetching the next due or new question,
 * and saving review state after an answer. Every call suspends and returns a Result. The internal
 * DTOs mirror stored rows, with field names equal to column names. DueRepetitionStateDto gives
 * every unset column the values of a fresh card: zero interval, the configured initial ease
 * factor, no lapses, status NEW and learning step 0.
 */
package com.obrinix.repository

import com.obrinix.domain.SpacedRepetitionConfig
import com.obrinix.model.Question
import com.obrinix.model.QuestionFilter
import com.obrinix.model.Subject
import com.obrinix.model.UserRepetitionState
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Questions, their filter options and the user's review queue. Every call returns a Result.
 */
interface PracticeRepository {
    suspend fun getAvailableSubjects(): Result<List<Subject>>

    /** Subject id to the names of the topics its questions use. */
    suspend fun getAvailableTopicsGroupedBySubjectUUID(): Result<Map<String, List<String>>>

    suspend fun getAvailableCollections(): Result<List<String>>

    /** The first queued question whose review time is at or before [now]; null when none is due. */
    suspend fun getNextDueQuestion(
        userId: String,
        now: Instant,
        filter: QuestionFilter,
        limit: Long,
        excludeIds: Set<String>
    ): Result<Pair<Question, UserRepetitionState>?>

    /** The first question not yet in the user's queue; null when none is left. */
    suspend fun getNewQuestion(
        userId: String,
        filter: QuestionFilter,
        limit: Long,
        excludeIds: Set<String>
    ): Result<Question?>

    /**
     * Takes the whole repetition state, so every field of newState, not just the changed ones, is
     * passed on.
     */
    suspend fun updateRepetitionState(newState: UserRepetitionState): Result<Unit>
}

/**
 * Decodes rows selected for their question_id alone.
 */
@Serializable
internal data class QuestionIdOnly(val question_id: String)

/**
 * collection defaults to null, so rows with no collection value still decode.
 */
@Serializable
internal data class CollectionOnly(val collection: String? = null)

/** A repetition_queue row as stored. */
@Serializable
internal data class DueRepetitionStateDto(
    val user_id: String,
    val question_id: String,
    @Serializable(with = InstantIso8601Serializer::class) val next_review_timestamp: Instant,
    @Serializable(with = InstantIso8601Serializer::class) val last_answered_timestamp: Instant? = null,
    val current_interval_seconds: Int = 0,
    val ease_factor: Float = SpacedRepetitionConfig.initialEaseFactor,
    val lapses: Int = 0,
    val status: String = "NEW",
    val learning_step: Int = 0
)
