/*
 * Reads practice content and a user's spaced-repetition queue from Supabase tables through
 * Postgrest, and writes that queue back. The subject, topic and collection lookups supply the
 * choices a QuestionFilter can hold. getNextDueQuestion and getNewQuestion then use such a filter
 * to pick one question. updateRepetitionState stores the state after an answer. Each method wraps
 * its queries in runCatching, logs any failure and returns it inside a Result instead of throwing;
 * a successful null means no question matched.
 */
package com.obrinix.repository

import com.diamondedge.logging.logging
import com.obrinix.model.Question
import com.obrinix.model.QuestionFilter
import com.obrinix.model.Subject
import com.obrinix.model.UserRepetitionState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Holds no per-user or per-call data, only the client, a logger and a JSON encoder, so each call
 * builds its queries from its arguments alone.
 */
class PracticeRepositoryImpl(
    private val supabaseClient: SupabaseClient
) : PracticeRepository {

    /**
     * One tag is shared by every method, so all query and failure messages from this repository
     * log under it.
     */
    private val log = logging("PracticeRepository")
    /**
     * Only updateRepetitionState uses this encoder, to turn a UserRepetitionState into the object
     * sent to the upsert.
     */
    private val json = Json { encodeDefaults = true }

    override suspend fun getAvailableSubjects(): Result<List<Subject>> {
        return runCatching {
            log.i { "Fetching available subjects..." }
            // Sorting happens on the client after the full table is decoded, so the list comes
            // back ordered by name no matter how the rows arrive.
            val subjects = supabaseClient.from("subjects")
                .select()
                .decodeList<Subject>()
                .sortedBy { it.name }
            log.i { "Fetched ${subjects.size} subjects." }
            subjects
        }.onFailure { error ->
            log.e(error) { "Failed to fetch subjects." }
        }
    }

    override suspend fun getAvailableTopicsGroupedBySubjectUUID(): Result<Map<String, List<String>>> {
        return runCatching {
            log.i { "Fetching topics grouped by subject UUID..." }
            // Only the subject and topic columns are fetched. Null and empty topics are dropped by
            // the server before the rows are grouped.
            val results = supabaseClient.from("questions")
                .select(Columns.list("subject", "topic")) {
                    filter {
                        eq("is_deleted", false) // Respect soft delete
                        filterNot("topic", FilterOperator.IS, null)
                        neq("topic", "")
                    }
                }
                .decodeList<SubjectUUIDTopicPair>()

            // Rows group by subject, and each group keeps unique topics in sorted order. For
            // example, rows (s1, B), (s1, A), (s1, B) give s1 to [A, B].
            val groupedTopics = results
                .groupBy { it.subjectUUID }
                .mapValues { entry ->
                    entry.value
                        .map { it.topic }
                        .distinct()
                        .sorted()
                }
                .filterValues { it.isNotEmpty() }

            log.i { "Fetched topics for ${groupedTopics.size} subjects." }
            groupedTopics
        }.onFailure { error ->
            log.e(error) { "Failed to fetch topics." }
        }
    }

    override suspend fun getAvailableCollections(): Result<List<String>> {
        return runCatching {
            log.i { "Fetching available collections..." }
            val results = supabaseClient.from("questions")
                .select(Columns.list("collection")) {
                    filter {
                        eq("is_deleted", false) // Respect soft delete
                        filterNot("collection", FilterOperator.IS, null)
                        neq("collection", "")
                    }
                }
                .decodeList<CollectionOnly>()

            // mapNotNull and filterNot also drop values the server filter lets through, such as a
            // whitespace-only collection, before deduplicating and sorting.
            val distinctCollections = results.mapNotNull { it.collection }
                .filterNot { it.isBlank() }
                .distinct()
                .sorted()

            log.i { "Fetched ${distinctCollections.size} distinct collections." }
            distinctCollections
        }.onFailure { error ->
            log.e(error) { "Failed to fetch collections." }
        }
    }

    override suspend fun getNextDueQuestion(
        userId: String,
        now: Instant,
        filter: QuestionFilter,
        limit: Long,
        excludeIds: Set<String>
    ): Result<Pair<Question, UserRepetitionState>?> {
        return runCatching {
            // 1. Get already queued IDs
            val alreadyQueuedIds = supabaseClient.from("repetition_queue")
                .select(Columns.list("question_id")) {
                    filter {
                        eq("user_id", userId)
                    }
                }
                .decodeList<QuestionIdOnly>()
                .map { it.question_id }

            // 2. Find the next DUE states, allowing for skipping if detailed filters don't match
            val dueStates = supabaseClient.from("repetition_queue")
                .select {
                    filter {
                        eq("user_id", userId)
                        // Compare against the Instant as an ISO string
                        lte("next_review_timestamp", now.toString())
                        // Session tracking exclusions if needed
                        if (excludeIds.isNotEmpty()) {
                            // Postgrest expects the IN list as a parenthesised, comma-separated
                            // string, so the set {q1, q2} becomes "(q1,q2)".
                            filterNot("question_id", FilterOperator.IN, excludeIds.joinToString(",", "(", ")"))
                        }
                    }
                    order("next_review_timestamp", Order.ASCENDING)
                    // This fetches extra rows because some due states may fail the question
                    // filters applied in the next query. With limit 10, up to 25 due states are
                    // fetched.
                    limit(2*limit + 5) // Fetch a few extra in case they fail the question filters
                }
                .decodeList<DueRepetitionStateDto>()

            // A null returned here is a successful Result with no value, so callers can tell
            // "nothing due" apart from a failed query.
            if (dueStates.isEmpty()) {
                log.i { "No due questions found matching criteria." }
                return@runCatching null
            }
            log.i { "Found ${dueStates.size} potential due states." }

            // 3. Fetch corresponding questions in a single query
            val dueQuestionIds = dueStates.map { it.question_id }
            val matchingQuestions = supabaseClient.from("questions")
                .select {
                    filter {
                        // The question query narrows the due IDs by soft delete and by each
                        // non-empty filter set; an empty set in the filter adds no condition for
                        // that column.
                        isIn("id", dueQuestionIds)
                        // Also apply the user's filter settings here
                        eq("is_deleted", false)
                        if (filter.subjects.isNotEmpty()) isIn("subject", filter.subjects.toList())
                        if (filter.topics.isNotEmpty()) isIn("topic", filter.topics.toList())
                        if (filter.collections.isNotEmpty()) isIn("collection", filter.collections.toList())
                    }
                    // Caps the question rows at the due states fetched, so none of them is cut
                    // before the most overdue one is picked below.
                    limit(dueQuestionIds.size.toLong())
                }
                .decodeList<Question>()

            log.i { "Fetched ${matchingQuestions.size} question details matching due states and filters." }

            // 4. Pick the most overdue matching question and return it with its state
            val firstDueQuestion = dueStates.firstNotNullOfOrNull { due -> matchingQuestions.find { it.id == due.question_id } }
                ?: return@runCatching null

            // Find the corresponding state in the original list
            val correspondingStateDto = dueStates.first { it.question_id == firstDueQuestion.id }

            // Copies the snake_case row fields one by one into the model the caller works with.
            val state = UserRepetitionState(
                userId = correspondingStateDto.user_id,
                questionId = correspondingStateDto.question_id,
                nextReviewTimestamp = correspondingStateDto.next_review_timestamp,
                lastAnsweredTimestamp = correspondingStateDto.last_answered_timestamp,
                currentIntervalSeconds = correspondingStateDto.current_interval_seconds,
                easeFactor = correspondingStateDto.ease_factor,
                lapses = correspondingStateDto.lapses,
                status = correspondingStateDto.status,
                learningStep = correspondingStateDto.learning_step
            )
            log.i { "Returning due question ${firstDueQuestion.id}" }
            Pair(firstDueQuestion, state)
        }.onFailure { error ->
            log.e(error) { "Error in getNextDueQuestion" }
        }
    }

    override suspend fun getNewQuestion(
        userId: String,
        filter: QuestionFilter,
        limit: Long,
        excludeIds: Set<String>
    ): Result<Question?> {
        return runCatching {
            log.i { "Getting NEW question for user $userId, excluding ${excludeIds.size} IDs. Filter: $filter" }
            // 1. Get already queued IDs
            val alreadyQueuedIds = supabaseClient.from("repetition_queue")
                .select(Columns.list("question_id")) {
                    filter { eq("user_id", userId) }
                }
                .decodeList<QuestionIdOnly>()
                .map { it.question_id }

            // Questions already in the user's queue count as not new, so they are merged with the
            // caller's exclusions. Queued {a, b} plus excluded {b, c} gives {a, b, c}.
            val combinedExcludeIds = alreadyQueuedIds.toSet() + excludeIds
            log.i { "Total excluded IDs: ${combinedExcludeIds.size}" }

            // 2. Find questions not in that list based on filter
            val firstNewQuestion = supabaseClient.from("questions")
                .select {
                    filter {
                        eq("is_deleted", false)
                        // Apply user's filter preferences
                        if (filter.subjects.isNotEmpty()) isIn("subject", filter.subjects.toList())
                        if (filter.topics.isNotEmpty()) isIn("topic", filter.topics.toList())
                        if (filter.collections.isNotEmpty()) isIn("collection", filter.collections.toList())
                        // Exclude queued and explicitly excluded questions
                        if (combinedExcludeIds.isNotEmpty()) {
                            // Skipped when there is nothing to exclude, because an empty IN list
                            // would be sent as "()".
                            filterNot("id", FilterOperator.IN, combinedExcludeIds.joinToString(",", "(", ")"))
                        }
                    }
                    // Up to limit rows are fetched, but only the first is returned. Ordering by id
                    // makes the same data and exclusions yield the same question each time.
                    limit(limit)
                    order("id", Order.ASCENDING) // Ensure consistent order for filtering
                }
                .decodeList<Question>()
                .firstOrNull() // First available one matching criteria, if any
            log.i { "Found new question: ${firstNewQuestion?.id ?: "None"}" }
            firstNewQuestion
        }.onFailure { error ->
            log.e(error) { "Error in getNewQuestion" }
        }
    }

    override suspend fun updateRepetitionState(newState: UserRepetitionState): Result<Unit> {
        return runCatching {
            log.i { "Updating repetition state for question ${newState.questionId}, user ${newState.userId}. New state: $newState" }
            // The upsert creates the queue row for a first answer and replaces it on later ones.
            // Fields equal to their defaults are sent too, as the merge keeps any column left out.
            supabaseClient.from("repetition_queue")
                .upsert(json.encodeToJsonElement(newState).jsonObject)
            // The upsert's result is discarded, so success only means the request did not throw.
            Unit
        }.onFailure { error ->
            log.e(error) { "Failed to update repetition state for question ${newState.questionId}" }
        }
    }
}
