package com.obrinix.domain

import com.obrinix.model.UserRepetitionState

// Domain layer for the use case
interface SubmitAnswerUseCase {
    /**
     * A null currentState is treated as a first answer to a new question.
     */
    suspend fun execute(
        userId: String,
        questionId: String,
        isCorrect: Boolean,
        currentState: UserRepetitionState? // Pass current state for SRS update
    ): Result<Unit> // Updates state via PracticeRepository
}
