package com.obrinix.domain

import com.obrinix.model.Question
import com.obrinix.model.QuestionFilter
import com.obrinix.model.UserRepetitionState

/**
 * A null success means no due or new question matched; repository errors arrive as Result.failure
 * instead.
 */
interface GetNextQuestionUseCase {
    // Returns the next question and its repetition state (null for a new question), or null if none is left.
    suspend fun execute(
        userId: String,
        filter: QuestionFilter,
        excludeIds: Set<String> // IDs of questions to skip
    ): Result<Pair<Question, UserRepetitionState?>?>
}
