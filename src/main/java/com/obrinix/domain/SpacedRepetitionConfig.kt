package com.obrinix.domain

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Ease multiplies the previous review interval, for example one day at ease 2.5 becomes 2.45 to
 * 2.55 days after variance. A lapse subtracts easePenalty down to minEaseFactor. learningSteps
 * index 0 is only used after a wrong answer, since a correct one moves straight to index 1.
 */
internal object SpacedRepetitionConfig {

    /** Default ease factor for new cards. */
    const val initialEaseFactor = 2.5f

    /** The minimum ease factor allowed. Prevents intervals from shrinking too quickly. */
    const val minEaseFactor = 1.3f

    /** How much the ease factor increases on a correct answer (during review). */
    const val easeBonus = 0.15f

    /** How much the ease factor decreases on an incorrect answer (lapse). */
    const val easePenalty = 0.20f

    /**
     * Steps for the learning phase. A correct answer moves the user to the next step.
     * An incorrect answer resets to the first step.
     */
    val learningSteps = listOf(3.minutes, 10.minutes, 1.hours)

    /**
     * The interval a card enters as it graduates from the learning phase.
     * For example, if 1.days, the first review after learning will be in 24 hours.
     */
    val graduatingInterval = 1.days

    /**
     * The relearning interval for a card that has "lapsed" (been forgotten).
     * It goes into a short-term relearning state to be reinforced quickly.
     */
    val relearningInterval = 10.minutes

    /**
     * The variance to apply to the interval to prevent cards from clumping up.
     * A value of 0.05 means the interval can vary by +/- 5%.
     */
    const val intervalMultiplierVariance = 0.05f
}
