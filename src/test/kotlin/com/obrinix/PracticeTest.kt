/*
 * Tests the practice flow. The view model shows questions as pages with shuffled choices and
 * preloads the next question, answers are written to the repetition_queue table, and filters
 * restart the list. The use cases choose the next question and compute the next spaced-repetition
 * state. queue() reads the signed-in user's rows straight from the table, so the tests check what
 * was stored rather than what the model shows. answer() runs SubmitAnswerUseCaseImpl against a
 * recording repository to check the state rules on their own.
 */
package com.obrinix

import com.obrinix.domain.GetNextQuestionUseCase
import com.obrinix.domain.SubmitAnswerUseCaseImpl
import com.obrinix.model.QuestionFilter
import com.obrinix.model.UserRepetitionState
import com.obrinix.repository.PracticeRepository
import com.obrinix.viewmodel.PracticeViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

class PracticeTest : StandInTest() {
    /**
     * Seeded question ids. New questions come in id order, so these are the first three offered.
     */
    private val q1 = "80000000-0000-4000-a000-000000000001"
    private val q2 = "80000000-0000-4000-a000-000000000002"
    private val q3 = "80000000-0000-4000-a000-000000000003"

    /**
     * The !! holds only after signIn; called earlier, it throws.
     */
    private fun userId() = get<SupabaseClient>().auth.currentUserOrNull()!!.id

    /**
     * Filters by user_id so that only the signed-in student's repetition rows are counted.
     */
    private fun queue(): List<UserRepetitionState> = runBlocking {
        get<SupabaseClient>().from("repetition_queue").select { filter { eq("user_id", userId()) } }.decodeList()
    }

    private fun practice(): PracticeViewModel {
        signIn(STUDENT, STUDENT_PASSWORD)
        // The model starts loading once it is created; it is returned only when its first question
        // is shown and the initial load is over.
        return get<PracticeViewModel>().also { model ->
            eventually("first question") { model.uiState.value.displayedQuestionPairs.isNotEmpty() && !model.uiState.value.isLoadingInitial }
        }
    }

    @Test
    fun answeringStoresTheRepetitionStateAndTheNextQuestionIsPreloaded() {
        val model = practice()
        // Each pair is a question and its display state. Comparing the choices as sets checks that
        // the shuffle keeps the same choices while ignoring their order.
        val (question, display) = model.uiState.value.displayedQuestionPairs[0]
        assertEquals(q1, question.id, "new questions come in id order")
        assertEquals(question.choices.toSet(), display.shuffledChoices.toSet())
        eventually("preloaded") { model.uiState.value.displayedQuestionPairs.size == 2 }

        // selectAnswer takes the page index and an index into shuffledChoices, not into
        // question.choices, so the right index is looked up in the shuffled list.
        val correct = display.shuffledChoices.indexOfFirst { it.isCorrect }
        model.selectAnswer(0, correct)
        model.checkAnswer(0)
        // checkAnswer sets isCorrect at once; storing the answer happens afterwards while
        // isSubmitting is true.
        assertTrue(model.uiState.value.displayedQuestionPairs[0].second.isCorrect == true)
        eventually("stored") { !model.uiState.value.isSubmitting && queue().isNotEmpty() }
        val stored = queue().single()
        assertEquals(q1, stored.questionId)
        assertEquals("LEARNING", stored.status)
        // A correct first answer stores LEARNING with a 600-second interval (10 minutes), matching
        // nextStateRules.
        assertEquals(600, stored.currentIntervalSeconds)
    }

    @Test
    fun anAnsweredQuestionThatComesDueIsOfferedAgainAndTheListGoesOn() {
        val model = practice()
        eventually("preloaded") { model.uiState.value.displayedQuestionPairs.size == 2 && !model.uiState.value.isLoadingNext }
        val first = model.uiState.value.displayedQuestionPairs[0].second
        model.selectAnswer(0, first.shuffledChoices.indexOfFirst { it.isCorrect })
        model.checkAnswer(0)
        eventually("stored") { !model.uiState.value.isSubmitting && queue().singleOrNull()?.learningStep == 1 }
        // Moves q1's next review one minute into the past so that the next load finds it due.
        runBlocking { practiceRepository.updateRepetitionState(queue().single().copy(nextReviewTimestamp = Clock.System.now() - 1.minutes)).getOrThrow() }

        // Turning to page 1 makes the model load one more question. q1 is now due and is chosen
        // ahead of the unseen q3, so it lands at index 2.
        model.onPageChanged(1)
        eventually("due again") { model.uiState.value.displayedQuestionPairs.size == 3 }
        val (again, display) = model.uiState.value.displayedQuestionPairs[2]
        assertEquals(q1, again.id)
        model.selectAnswer(2, display.shuffledChoices.indexOfFirst { !it.isCorrect })
        model.checkAnswer(2)
        // A wrong answer drops the interval from 600 to 180 seconds and the learning step back to
        // 0.
        eventually("stored wrong") { !model.uiState.value.isSubmitting && queue().single().currentIntervalSeconds == 180 }
        assertEquals("LEARNING" to 0, queue().single().let { it.status to it.learningStep }, "step 0 is stored too")

        // Turning to page 2 loads the next question: q1 and q2 are already listed, so the new q3
        // comes.
        model.onPageChanged(2)
        eventually("next") { model.uiState.value.displayedQuestionPairs.size == 4 }
        assertEquals(q3, model.uiState.value.displayedQuestionPairs[3].first.id)
    }

    @Test
    fun onlyTheExactSetOfCorrectChoicesIsRight() {
        val model = practice()
        eventually("second question") { model.uiState.value.displayedQuestionPairs.size == 2 }
        val (question, display) = model.uiState.value.displayedQuestionPairs[1]
        assertEquals(q2, question.id)
        // q2 has two correct choices, and selecting only one of them leaves isCorrect false rather
        // than null.
        model.selectAnswer(1, display.shuffledChoices.indexOfFirst { it.isCorrect })
        model.checkAnswer(1)
        assertEquals(false, model.uiState.value.displayedQuestionPairs[1].second.isCorrect, "one of two right answers")
    }

    @Test
    fun whenNoQuestionIsLeftTheListEnds() {
        val model = practice()
        // Steps through pages 0 to 5. Each step waits until that page exists or the list has
        // ended, so turning a page never runs ahead of loading.
        repeat(6) { page ->
            eventually("page $page") { model.uiState.value.displayedQuestionPairs.size > page || model.uiState.value.noMoreQuestionsForFilter }
            model.onPageChanged(page)
        }
        eventually("no more") { model.uiState.value.noMoreQuestionsForFilter }
        // Five questions are listed before the list ends.
        assertEquals(5, model.uiState.value.displayedQuestionPairs.size, "the deleted question is never offered")
    }

    @Test
    fun filterRestartsTheListWithMatchingQuestionsOnly() {
        val model = practice()
        // Waits for the filter options and for the preload to settle, so applyFilter does not
        // overlap a pending load.
        eventually("filters and preload") { model.uiState.value.availableCollections.isNotEmpty() && model.uiState.value.displayedQuestionPairs.size == 2 && !model.uiState.value.isLoadingNext }
        assertEquals(listOf("Basics", "Exam"), model.uiState.value.availableCollections)
        assertEquals(listOf("Cells", "Genes"), model.uiState.value.availableTopics["Biology"])

        model.openFilterDialog()
        // Toggling a subject selects all of its topics. Removing Cells and choosing Exam then
        // leaves only Exam questions from Genes.
        model.toggleSubjectInDialog("Biology")
        assertEquals(setOf("Cells", "Genes"), model.uiState.value.tempSelectedTopics)
        model.toggleTopicInDialog("Cells")
        model.toggleCollectionInDialog("Exam")
        model.applyFilter()
        // Waits until a second question arrives or the list ends; single() then requires exactly
        // one match.
        eventually("filtered") { model.uiState.value.noMoreQuestionsForFilter || model.uiState.value.displayedQuestionPairs.size > 1 }
        val question = model.uiState.value.displayedQuestionPairs.single().first
        assertEquals("Genes", question.topic)
        assertEquals("Exam", question.collection)

        // All collections selected counts as no collection filter.
        model.openFilterDialog()
        // Selecting every collection is stored as an empty set, which means the same as no
        // collection filter.
        model.toggleAllCollectionsInDialog()
        model.applyFilter()
        assertEquals(emptySet(), model.uiState.value.filter.collections)
    }

    @Test
    fun aLoadStartedUnderTheOldFilterLeavesTheNewListAlone() {
        signIn(STUDENT, STUDENT_PASSWORD)
        // gate holds back the first load; oldLoadDone signals that the held load has returned its
        // result.
        val gate = CompletableDeferred<Unit>()
        val oldLoadDone = CompletableDeferred<Unit>()
        val real = get<GetNextQuestionUseCase>()
        var calls = 0
        // Holds the first load (under the default filter) until the new filter's list is shown.
        val held = object : GetNextQuestionUseCase {
            // The call counter is incremented before it is compared, so only the very first call
            // waits on the gate and every later one goes straight through.
            override suspend fun execute(userId: String, filter: QuestionFilter, excludeIds: Set<String>) =
                if (++calls > 1) real.execute(userId, filter, excludeIds)
                else { gate.await(); real.execute(userId, filter, excludeIds).also { oldLoadDone.complete(Unit) } }
        }
        // Built by hand so that the held use case replaces the real one; Koin supplies the other
        // six dependencies.
        val model = PracticeViewModel(held, get(), get(), get(), get(), get(), get())
        model.openFilterDialog()
        model.toggleTopicInDialog("Genes")
        model.applyFilter()
        eventually("new list") { model.uiState.value.displayedQuestionPairs.size == 2 && !model.uiState.value.isLoadingNext }

        // Releasing the old load and then waiting 200 ms gives the model time to handle its late
        // result; the list must still hold only the two Genes questions.
        gate.complete(Unit)
        runBlocking { oldLoadDone.await(); delay(200) }
        assertEquals(listOf("Genes", "Genes"), model.uiState.value.displayedQuestionPairs.map { it.first.topic })
    }

    @Test
    fun aDueQuestionComesBeforeNewOnesAndExcludedOnesAreSkipped() = runBlocking {
        signIn(STUDENT, STUDENT_PASSWORD)
        // Setup: q3 was due one hour ago, q2 is due in one day, and q1 was due one minute ago.
        val due = UserRepetitionState(userId(), q3, Clock.System.now() - 1.hours, status = "REVIEW", currentIntervalSeconds = 86400)
        get<PracticeRepository>().updateRepetitionState(due).getOrThrow()
        get<PracticeRepository>().updateRepetitionState(due.copy(questionId = q2, nextReviewTimestamp = Clock.System.now() + 1.days)).getOrThrow()
        // Due too, but later than q3: the most overdue comes first.
        get<PracticeRepository>().updateRepetitionState(due.copy(questionId = q1, nextReviewTimestamp = Clock.System.now() - 1.minutes)).getOrThrow()

        val useCase = get<GetNextQuestionUseCase>()
        // execute returns a question paired with its stored state, or with null for a question
        // never answered; q3, the most overdue, comes first.
        val (first, state) = useCase.execute(userId(), QuestionFilter.default(), emptySet()).getOrThrow()!!
        assertEquals(q3, first.id)
        assertEquals("REVIEW", state!!.status)

        // With q3 and q1 excluded and q2 not yet due, the next pick is the first new question in
        // id order.
        val (next, newState) = useCase.execute(userId(), QuestionFilter.default(), setOf(q3, q1)).getOrThrow()!!
        assertEquals("80000000-0000-4000-a000-000000000004", next.id, "q2 is queued but not due")
        assertNull(newState)
    }

    /**
     * The recorder delegates everything to the real repository except updateRepetitionState, which
     * keeps the state instead of writing it, so the ids "u" and "q" need no rows.
     */
    private fun answer(state: UserRepetitionState?, correct: Boolean): UserRepetitionState {
        val recorder = object : PracticeRepository by practiceRepository {
            var stored: UserRepetitionState? = null
            override suspend fun updateRepetitionState(newState: UserRepetitionState) = Result.success(Unit).also { stored = newState }
        }
        runBlocking { SubmitAnswerUseCaseImpl(recorder).execute("u", "q", correct, state) }
        return recorder.stored!!
    }

    private val practiceRepository get() = get<PracticeRepository>()

    @Test
    fun nextStateRules() {
        val new = answer(null, true)
        assertEquals("LEARNING" to 1, new.status to new.learningStep)
        assertEquals(10.minutes.inWholeSeconds.toInt(), new.currentIntervalSeconds)

        val wrongNew = answer(null, false)
        assertEquals("LEARNING" to 0, wrongNew.status to wrongNew.learningStep)
        assertEquals(180, wrongNew.currentIntervalSeconds)

        // From learning step 2, a correct answer graduates the question to REVIEW with an interval
        // of 86400 seconds, one day.
        val graduated = answer(new.copy(learningStep = 2), true)
        assertEquals("REVIEW", graduated.status)
        assertEquals(86400, graduated.currentIntervalSeconds)

        val review = answer(graduated, true)
        // 211680..220320 is 216000 ± 2%, and 216000 is 86400 × 2.5. The next interval is therefore
        // one day times 2.5, with up to 2% spread allowed, and the ease rises to 2.65.
        assertTrue(review.currentIntervalSeconds in 211680..220320)
        assertEquals(2.65f, review.easeFactor, 0.001f)

        // A lapse moves the question to RELEARNING, counts one lapse, cuts the ease from 2.5 to
        // 2.3 and sets the interval back to 600 seconds.
        val lapse = answer(graduated, false)
        assertEquals("RELEARNING", lapse.status)
        assertEquals(1, lapse.lapses)
        assertEquals(2.3f, lapse.easeFactor, 0.001f)
        assertEquals(600, lapse.currentIntervalSeconds)

        val relearningStep = answer(lapse, true)
        assertEquals("RELEARNING" to 1, relearningStep.status to relearningStep.learningStep)

        // 1.35 − 0.2 would be 1.15, but the ease stops at its floor of 1.3.
        val floor = answer(graduated.copy(easeFactor = 1.35f, status = "RELEARNING"), false)
        assertEquals(1.3f, floor.easeFactor, 0.001f)

        // Even with an ease below 1, a correct review keeps the interval at one day or more and
        // the status at REVIEW.
        val lowEase = answer(graduated.copy(easeFactor = 0.5f), true)
        assertTrue(lowEase.currentIntervalSeconds >= 86400, "the interval never shrinks")
        assertFalse(lowEase.status != "REVIEW")
    }
}
