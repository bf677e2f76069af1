package com.obrinix.domain

import com.diamondedge.logging.logging
import com.obrinix.model.Question
import com.obrinix.model.QuestionFilter
import com.obrinix.model.UserRepetitionState
import com.obrinix.repository.PracticeRepository
import kotlinx.datetime.Clock

// Domain layer for the use case
class GetNextQuestionUseCaseImpl(
    private val practiceRepository: PracticeRepository
) : GetNextQuestionUseCase {
    private val log = logging("GetNextQuestionUseCase")

    override suspend fun execute(
        userId: String,
        filter: QuestionFilter,
        excludeIds: Set<String>
    ): Result<Pair<Question, UserRepetitionState?>?> {
        // Read once, so the due check compares every stored review time against the same moment.
        val now = Clock.System.now()

        // --- SRS Logic: Prioritize Due Questions --- //
        val dueQuestionResult = practiceRepository.getNextDueQuestion(
            userId = userId,
            now = now,
            filter = filter,
            limit = 1,
            excludeIds = excludeIds
        )

        // fold is inline, so the returns inside its lambdas leave execute itself; only a null
        // success falls through to the new-question lookup.
        dueQuestionResult.fold(
            onSuccess = { dueItem ->
                if (dueItem != null) {
                    log.info { "Found due question: ${dueItem.first.id}" }
                    return Result.success(dueItem) // Found a due item, return it
                } else {
                    log.info { "No due questions found, trying to find new question. Excluding ${excludeIds.size} IDs." }
                    // No due questions, proceed to check for new questions
                }
            },
            onFailure = { error ->
                log.error(error) { "Failed to get next due question." }
                return Result.failure(error) // Propagate error
            }
        )

        // --- Fallback to New Questions --- //
        val newQuestionResult = practiceRepository.getNewQuestion(
            userId = userId,
            filter = filter,
            limit = 1,
            excludeIds = excludeIds
        )

        // The same excludeIds apply here, so an excluded question is skipped by both lookups; this
        // failure is returned without being logged.
        return newQuestionResult.fold(
            onSuccess = { newItem ->
                if (newItem != null) {
                    log.info { "Found new question: ${newItem.id}" }
                    // A new question has no repetition state yet
                    Result.success(Pair(newItem, null))
                } else {
                    log.info { "No new question found." }
                    Result.success(null) // No due or new questions found
                }
            },
            onFailure = { error ->
                Result.failure(error) // Propagate error
            }
        )
    }
}
