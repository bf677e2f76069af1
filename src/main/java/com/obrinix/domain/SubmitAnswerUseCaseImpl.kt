/*
 * Turns one answer into the next spaced-repetition state for a question and saves it. execute
 * reads the clock once, passes that instant to calculateNextState, and returns the Result of
 * PracticeRepository.updateRepetitionState unchanged. calculateNextState starts from a fresh NEW
 * state when none is given, then works as a status machine driven by SpacedRepetitionConfig:
 * learning statuses step through learningSteps or graduate to REVIEW, REVIEW grows the interval by
 * the ease factor, and a wrong answer sends the card back to the first step or into RELEARNING
 * with a lapse.
 */
package com.obrinix.domain

import com.diamondedge.logging.logging
import com.obrinix.model.UserRepetitionState
import com.obrinix.repository.PracticeRepository
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class SubmitAnswerUseCaseImpl(
    private val practiceRepository: PracticeRepository // Depends on PracticeRepository for data updates
) : SubmitAnswerUseCase {
    private val log = logging("SubmitAnswerUseCase")

    override suspend fun execute(
        userId: String,
        questionId: String,
        isCorrect: Boolean,
        currentState: UserRepetitionState?
    ): Result<Unit> {
        log.info { "Executing for Q=$questionId, User=$userId, Correct=$isCorrect" }
        // One instant is both lastAnsweredTimestamp and the base of nextReviewTimestamp, so the
        // stored interval equals their difference.
        val now = Clock.System.now()

        // Calculate the next spaced-repetition state
        val nextState = calculateNextState(userId, questionId, isCorrect, currentState, now)
        log.info { "Calculated next state: Interval=${nextState.currentIntervalSeconds}s, Ease=${nextState.easeFactor}, Status=${nextState.status}, NextReview=${nextState.nextReviewTimestamp}" }

        // Persist the updated state via the repository
        return practiceRepository.updateRepetitionState(nextState)
    }

    /**
     * Calculates the next [UserRepetitionState] based on the user's answer.
     */
    private fun calculateNextState(
        userId: String,
        questionId: String,
        isCorrect: Boolean,
        currentState: UserRepetitionState?,
        now: Instant
    ): UserRepetitionState {
        // If no current state, create a default starting state (first learning step)
        val state = currentState ?: UserRepetitionState(
            userId = userId,
            questionId = questionId,
            nextReviewTimestamp = now,
            easeFactor = SpacedRepetitionConfig.initialEaseFactor,
            status = "NEW"
        )

        var newStatus = state.status
        var newLearningStep = state.learningStep
        var newEaseFactor = state.easeFactor
        var newLapses = state.lapses
        // Stays zero unless a branch sets it; a status outside the four handled strings matches no
        // branch, so the card comes due at once with status, step, ease and lapses carried over.
        var newInterval: Duration = 0.seconds

        if (isCorrect) {
            when (state.status) {
                "NEW", "LEARNING", "RELEARNING" -> {
                    val learningSteps = SpacedRepetitionConfig.learningSteps
                    // With three steps, only steps 0 and 1 advance: a correct answer at step 0
                    // moves to step 1 with a 10-minute interval, while at step 2 it graduates with
                    // a 1-day interval.
                    if (state.learningStep < learningSteps.size - 1) {
                        // Correct, but not finished with learning steps
                        newLearningStep++
                        newInterval = learningSteps[newLearningStep]
                        // RELEARNING keeps its status while stepping, so a wrong answer still
                        // counts as a lapse.
                        newStatus = if (state.status == "NEW") "LEARNING" else state.status
                    } else {
                        // Finished learning steps, graduate to review
                        newInterval = SpacedRepetitionConfig.graduatingInterval
                        newLearningStep = 0 // Reset learning step
                        newStatus = "REVIEW"
                    }
                }
                "REVIEW" -> {
                    // Apply variance to the interval multiplier
                    val multiplier =
                        newEaseFactor + (Random.nextFloat() * 2 - 1) * SpacedRepetitionConfig.intervalMultiplierVariance
                    // Ease 2.5 gives a multiplier between 2.45 and 2.55, so a 86400-second
                    // interval becomes roughly 211680 to 220320 seconds.
                    val finalMultiplier =
                        if (multiplier < 1.0f) 1.0f else multiplier // Ensure interval never shrinks

                    // An interval of 0 stays 0 whatever the multiplier.
                    newInterval = state.currentIntervalSeconds.seconds * finalMultiplier.toDouble()
                    // The bonus is added after the interval is computed, so it only affects the
                    // following review.
                    newEaseFactor += SpacedRepetitionConfig.easeBonus
                    newStatus = "REVIEW"
                }
            }
        } else { // isCorrect is false
            when (state.status) {
                "NEW", "LEARNING" -> {
                    newInterval = SpacedRepetitionConfig.learningSteps[0]
                    newLearningStep = 0
                    newStatus = "LEARNING"
                }

                "REVIEW", "RELEARNING" -> {
                    // Lapse
                    newLapses++
                    newEaseFactor = (newEaseFactor - SpacedRepetitionConfig.easePenalty)
                        .coerceAtLeast(SpacedRepetitionConfig.minEaseFactor)
                    // The penalty is floored at minEaseFactor, so ease 1.4 drops to 1.3, not 1.2.
                    newInterval = SpacedRepetitionConfig.relearningInterval
                    newLearningStep = 0
                    newStatus = "RELEARNING"
                }
            }
        }

        // The interval is stored in whole seconds, dropping fractions, clamped at zero and
        // narrowed to Int.
        val nextReviewTimestamp = now.plus(newInterval)
        return UserRepetitionState(
            userId = userId,
            questionId = questionId,
            nextReviewTimestamp = nextReviewTimestamp,
            lastAnsweredTimestamp = now,
            currentIntervalSeconds = maxOf(0L, newInterval.inWholeSeconds).toInt(),
            easeFactor = newEaseFactor,
            lapses = newLapses,
            status = newStatus,
            learningStep = newLearningStep
        )
    }
}
