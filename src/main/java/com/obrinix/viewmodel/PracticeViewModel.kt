/*
 * Drives a paged practice screen, with all screen data held in one PracticeUiState flow. Filter
 * options (subjects, topics, collections) come from the repository, and questions arrive one at a
 * time from the next-question use case, each appended to a growing list as the user pages forward.
 * Answers are toggled and checked locally, then sent through the submit use case together with the
 * repetition state that came with the question. Init starts both the filter fetch and the first
 * question load, and neither waits for the other. applyFilter replaces the list and restarts
 * loading, and in-flight loads tell their results are stale by comparing the filter object by
 * identity.
 */
package com.obrinix.viewmodel

import com.diamondedge.logging.logging
import com.obrinix.domain.GetNextQuestionUseCase
import com.obrinix.domain.SubmitAnswerUseCase
import com.obrinix.domain.UserSessionManager
import com.obrinix.model.PracticeUiState
import com.obrinix.model.QuestionDisplayState
import com.obrinix.model.QuestionFilter
import com.obrinix.model.Subject
import com.obrinix.model.UserRepetitionState
import com.obrinix.model.UserState
import com.obrinix.repository.PracticeRepository
import com.obrinix.ui.SnackbarManager
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.HttpRequestException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * userState is the injected _userState flow itself, only typed as read-only, so writes made
 * through _userState are what collectors of userState see.
 */
class PracticeViewModel(
    private val getNextQuestionUseCase: GetNextQuestionUseCase,
    private val submitAnswerUseCase: SubmitAnswerUseCase,
    private val practiceRepository: PracticeRepository,
    private val supabaseClient: SupabaseClient,
    private val snackbarManager: SnackbarManager,
    private val userSessionManager: UserSessionManager,
    internal val _userState: MutableStateFlow<UserState>
) : ScreenModel {

    private val log = logging("PracticeViewModel")
    private val _uiState = MutableStateFlow(PracticeUiState())
    val uiState: StateFlow<PracticeUiState> = _uiState.asStateFlow()

    val userState: StateFlow<UserState> = _userState

    /**
     * Maps a question id to the repetition state returned alongside it when it was loaded, which
     * may be null. checkAnswer hands that value to the submit use case. A later load of the same
     * id overwrites the entry, and applyFilter clears the whole map.
     */
    private val initialRepetitionStates = mutableMapOf<String, UserRepetitionState?>()

    /**
     * Written only when the topics fetch succeeds, so a failed refresh keeps the previous maps.
     */
    private var availableTopicsByUUID: Map<String, List<String>> = emptyMap()
    /**
     * Inverse of the subject-to-topics map, used by applyFilter. If a topic name is listed under
     * two subjects, toMap keeps the last pair: {"s1": ["A","B"], "s2": ["B"]} gives A->s1 and
     * B->s2.
     */
    private var topicToSubjectUUIDMap: Map<String, String> = emptyMap()

    init {
        log.i { "Initializing PracticeViewModel..." }
        fetchAvailableFilters()
        loadQuestionForIndex(0)
    }

    override fun onDispose() {
        super.onDispose()
    }

    /**
     * The session refresh is launched but not awaited, so filters and the question reload start at
     * once, and a refresh failure only produces a snackbar. fetchAvailableFilters clears
     * noMoreQuestionsForFilter synchronously, before loadQuestionForIndex runs, so an earlier "no
     * more questions" result does not block this retry. The reload returns early if the current
     * page is already loaded.
     */
    internal fun retryToLoad() {
        // Refreshes the user data in the background, then reloads filters and the current question.
        screenModelScope.launch {
            try {
                userSessionManager.refreshUserData()
            } catch (e: Exception) {
                snackbarManager.sendMessage("Couldn't refresh data: ${e.message}")
            }
        }
        fetchAvailableFilters()
        loadQuestionForIndex(_uiState.value.currentPagerIndex)
    }

    private fun fetchAvailableFilters() {
        log.i { "Fetching available filter options..." }
        // Runs synchronously, before the coroutine starts, so a load requested right after this
        // call already sees noMoreQuestionsForFilter reset.
        _uiState.update { it.copy(isLoadingInitial = true, noMoreQuestionsForFilter = false) }

        screenModelScope.launch {
            val subjects: List<Subject>
            val topicsByUUID: Map<String, List<String>>
            val collections: List<String>

            // The three fetches run one after another, and each failure falls back to an empty
            // value, so one failing source does not stop the others.
            val subjectsResult = practiceRepository.getAvailableSubjects()
            subjects = subjectsResult.getOrElse {
                log.e(it) { "Error fetching subjects" }
                emptyList()
            }

            val topicsResult = practiceRepository.getAvailableTopicsGroupedBySubjectUUID()
            topicsByUUID = topicsResult.getOrElse {
                log.e(it) { "Error fetching topics" }
                emptyMap()
            }
            // Store UUID-based map and derive topic -> subject UUID map; keep the previous ones on failure
            if (topicsResult.isSuccess) {
                availableTopicsByUUID = topicsByUUID
                topicToSubjectUUIDMap = topicsByUUID.flatMap { (uuid, topics) -> topics.map { topic -> topic to uuid } }.toMap()
            }

            // Keys the UI map by subject name. A subject with no topics gets an empty list, and
            // topics whose subject id is not among the fetched subjects are left out. For example,
            // subject {id "s1", name "Math"} with {"s1": ["Algebra"]} gives {"Math": ["Algebra"]}.
            val availableTopicsMapForUi: Map<String, List<String>> = subjects.associate {
                subject -> subject.name to (topicsByUUID[subject.id] ?: emptyList())
            }

            val collectionsResult = practiceRepository.getAvailableCollections()
            collections = collectionsResult.getOrElse {
                log.e(it) { "Error fetching collections" }
                emptyList()
            }

            // Unlike the private maps, the UI state takes the empty fallbacks when a fetch fails.
            _uiState.update {
                it.copy(
                    isLoadingInitial = false,
                    availableSubjects = subjects,
                    availableTopics = availableTopicsMapForUi,
                    availableTopicsByUUID = topicsByUUID,
                    availableCollections = collections
                    // DO NOT update isLoadingNext here
                )
            }
        }
    }

    /**
     * Does not load at a given position: it always appends the next question. The index is only
     * used to detect an already loaded page and the first load. The three guards reject loaded
     * indices, a load already in progress, and a filter known to be exhausted.
     */
    internal fun loadQuestionForIndex(index: Int) {
        val log = logging("SCROLLDEBUG")
        log.i { "loadQuestionForIndex($index) called." }

        // The filter in this snapshot is used both for the request and for the staleness checks
        // after it.
        val currentUiStateSnapshot = _uiState.value

        if (index < currentUiStateSnapshot.displayedQuestionPairs.size) {
            log.i { "Index $index already loaded." }
            return
        }
        if (currentUiStateSnapshot.isLoadingNext) {
            log.i { "Exiting loadQuestionForIndex($index): isLoadingNext = true." }
            return
        }
        if (currentUiStateSnapshot.noMoreQuestionsForFilter) {
            log.i { "Exiting loadQuestionForIndex($index): noMoreQuestionsForFilter = true." }
            return
        }

        // Only index 0 with an empty list counts as a first load, and it drives isLoadingInitial
        // instead of isLoadingNext. Setting isLoadingNext synchronously here, before launching, is
        // what lets the guard above reject a second page load made before this coroutine finishes.
        val isFirstLoad = (index == 0) && currentUiStateSnapshot.displayedQuestionPairs.isEmpty()
        _uiState.update {
            it.copy(
                isLoadingInitial = if (isFirstLoad) true else it.isLoadingInitial,
                isLoadingNext = if (!isFirstLoad) true else it.isLoadingNext,
                errorMessage = null
            )
        }

        screenModelScope.launch {
            var questionAppended = false
            try {
                // Returning here still runs the finally block, which clears the loading flag.
                val userId = supabaseClient.auth.currentUserOrNull()?.id
                if (userId == null) {
                    val errorMsg = "User not logged in."
                    _uiState.update { it.copy(errorMessage = errorMsg) }
                    log.w { errorMsg }
                    return@launch
                }

                // Ids of unanswered questions on screen are passed to the use case as current ids.
                // Answered ones are left out, so a question can come back later.
                val currentQuestionIds = _uiState.value.displayedQuestionPairs
                    .filter { !it.second.isChecked }
                    .map { it.first.id }
                    .toSet()

                val result = getNextQuestionUseCase.execute(
                    userId,
                    currentUiStateSnapshot.filter,
                    currentQuestionIds
                )
                // applyFilter has started a new list meanwhile (a new filter object, even when
                // equal), so this result belongs to the old one and is dropped.
                if (_uiState.value.filter !== currentUiStateSnapshot.filter) return@launch

                // A null pair means the use case has nothing more for this filter, and
                // noMoreQuestionsForFilter then blocks further loads until fetchAvailableFilters
                // or applyFilter resets it.
                result.onSuccess { nextPair ->
                    if (nextPair != null) {
                        val (question, initialState) = nextPair
                        // Stored before the duplicate check below, so the entry is kept even when
                        // the question is not appended.
                        initialRepetitionStates[question.id] = initialState
                        // Choices are shuffled on each load. Selected indices and correctness are
                        // positions in shuffledChoices, not in question.choices.
                        val randomizedChoices = question.choices.shuffled()
                        val initialDisplayState = QuestionDisplayState(shuffledChoices = randomizedChoices)
                        val newPair = question to initialDisplayState

                        _uiState.update {
                            // A question still unanswered in the list is not appended again, and
                            // questionAppended then stays false, so no further load is chained. An
                            // answered one that has come due is appended at a later page.
                            if (it.displayedQuestionPairs.none { existingPair -> existingPair.first.id == question.id && !existingPair.second.isChecked }) {
                                questionAppended = true
                                it.copy(
                                    displayedQuestionPairs = it.displayedQuestionPairs + newPair,
                                    noMoreQuestionsForFilter = false
                                )
                            } else {
                                it
                            }
                        }
                    } else { _uiState.update { it.copy(noMoreQuestionsForFilter = true) } }
                }.onFailure { error ->
                    if (error !is HttpRequestException) {
                        // HttpRequestException failures set neither a snackbar nor errorMessage.
                        // Other errors show at most 100 characters of the message.
                        val errorMsg = "Error Loading Questions: ${error.message?.take(100)}"
                        snackbarManager.sendMessage(errorMsg)
                        _uiState.update { it.copy(errorMessage = errorMsg) }
                    }
                }

                // Keeps one page ahead when the user is already on the last page as the append
                // lands. A non-first load still has its own isLoadingNext set here, so the check
                // passes only after a first load. Example: the list becomes size 1 with the pager
                // at 0, so index 1 is requested, which launches a new coroutine instead of
                // recursing.
                if (questionAppended) {
                    val currentState = _uiState.value
                    val lastIdx = currentState.displayedQuestionPairs.size - 1
                    if (currentState.currentPagerIndex == lastIdx && lastIdx >= 0 && !currentState.noMoreQuestionsForFilter && !currentState.isLoadingNext) {
                        loadQuestionForIndex(currentState.currentPagerIndex + 1)
                    }
                }

            } catch (e: Exception) {
                // Catches exceptions thrown outside the Result handling, such as those from the
                // auth lookup.
                log.e(e) { "Unhandled exception in loadQuestionForIndex $index" }
                _uiState.update { it.copy(errorMessage = "Unexpected error: ${e.message}") }
            } finally {
                // A list started by a newer filter keeps its flags, which its own loads clear.
                _uiState.update {
                    // Comparison by reference, so even an equal but newer filter from applyFilter
                    // leaves the new list's flags alone.
                    if (it.filter !== currentUiStateSnapshot.filter) it else it.copy(
                        isLoadingInitial = if (isFirstLoad) false else it.isLoadingInitial,
                        isLoadingNext = if (!isFirstLoad) false else it.isLoadingNext
                    )
                }
            }
        }
    }

    /**
     * Example: with 3 loaded questions and newIndex 5, the index is clamped to 2, which is the
     * last page, so index 3 is preloaded. With an empty list, the index clamps to 0 but
     * lastLoadedIndex is -1, so nothing is preloaded, and the first question comes from init or
     * applyFilter instead.
     */
    fun onPageChanged(newIndex: Int) {
        val log = logging("SCROLLDEBUG")
        val currentState = _uiState.value
        log.i { "onPageChanged($newIndex) ENTERED. Current VM index: ${currentState.currentPagerIndex}. List size: ${currentState.displayedQuestionPairs.size}. isLoadingNext: ${currentState.isLoadingNext}" }

        // 1. Calculate the index of the LAST currently loaded question
        //    If list is empty, this is -1. Otherwise, it's size - 1.
        val lastLoadedIndex = if (currentState.displayedQuestionPairs.isEmpty()) {
            -1
        } else {
            currentState.displayedQuestionPairs.size - 1
        }

        // 2. Ensure the target newIndex is within the *currently loaded* bounds.
        //    It cannot exceed the lastLoadedIndex; the upper bound is at least 0 so an empty list is handled.
        val currentActualIndexInVm = newIndex.coerceIn(0, maxOf(0, lastLoadedIndex)) // Ensure minimum is 0

        // 3. Update the VM's state index only if it actually changed.
        if (currentActualIndexInVm != currentState.currentPagerIndex) {
            _uiState.update { it.copy(currentPagerIndex = currentActualIndexInVm) }
            log.i { "Updated currentPagerIndex to $currentActualIndexInVm" }
        } else {
            log.i { "Pager index $newIndex matches VM index ${currentState.currentPagerIndex}. No VM index update." }
        }

        // 4. Trigger preload if the user is on the last loaded item.
        val isTargetIndexLastLoaded = (currentActualIndexInVm == lastLoadedIndex)
        val canLoadMore = lastLoadedIndex >= 0 // Can only load more if something is already loaded
        // Read from the snapshot taken on entry, not from the state after the index update above.
        val notCurrentlyLoading = !currentState.isLoadingNext
        val moreQuestionsExist = !currentState.noMoreQuestionsForFilter

        if (isTargetIndexLastLoaded && canLoadMore && notCurrentlyLoading && moreQuestionsExist) {
            val indexToPreload = currentActualIndexInVm + 1 // Preload the NEXT one
            log.i { "*** PRELOAD TRIGGERED for index $indexToPreload ***" }
            loadQuestionForIndex(indexToPreload) // Trigger loadNext
        } else {
            // Log why preload didn't trigger
            log.i { "Preload condition not met. Target: $currentActualIndexInVm, LastLoaded: $lastLoadedIndex, NotLoading: $notCurrentlyLoading, MoreExist: $moreQuestionsExist" }
        }
    }

    /**
     * Toggles one choice in the page's selection. For example, {1} and a tap on 1 gives {}, while
     * {1} and a tap on 2 gives {1,2}. It is ignored once the page is checked. selectedChoiceIndex
     * is not range-checked, and it refers to a position in shuffledChoices.
     */
    fun selectAnswer(pageIndex: Int, selectedChoiceIndex: Int) {
        _uiState.update { currentState ->
            if (pageIndex >= 0 && pageIndex < currentState.displayedQuestionPairs.size) {
                val currentPair = currentState.displayedQuestionPairs[pageIndex]
                val currentDisplayState = currentPair.second
                if (!currentDisplayState.isChecked) {
                    val currentSelectedIndices = currentDisplayState.selectedAnswerIndices
                    val newSelectedIndices = if (currentSelectedIndices.contains(selectedChoiceIndex)) { currentSelectedIndices - selectedChoiceIndex } else { currentSelectedIndices + selectedChoiceIndex }
                    val updatedDisplayState = currentDisplayState.copy(selectedAnswerIndices = newSelectedIndices)
                    val updatedList = currentState.displayedQuestionPairs.toMutableList()
                    updatedList[pageIndex] = currentPair.copy(second = updatedDisplayState)
                    currentState.copy(displayedQuestionPairs = updatedList)
                } else { currentState }
            } else {
                log.w { "selectAnswer called with invalid pageIndex: $pageIndex" }
                currentState
            }
        }
    }

    /**
     * Marks the page as checked before the network call, so a repeated call for the same page
     * returns early and selectAnswer stops toggling it. The page stays checked even when saving
     * fails.
     */
    fun checkAnswer(pageIndex: Int) {
        val currentState = _uiState.value
        if (pageIndex < 0 || pageIndex >= currentState.displayedQuestionPairs.size) {
            log.e { "checkAnswer called with invalid pageIndex: $pageIndex" }
            return
        }
        val currentPair = currentState.displayedQuestionPairs[pageIndex]
        val question = currentPair.first
        val displayState = currentPair.second
        val questionId = question.id
        if (displayState.isChecked) { return }
        // Correctness means exact set equality. For shuffled [wrong, right, right], the correct
        // set is {1,2}, so selecting only {1} is wrong.
        val correctChoiceIndices = displayState.shuffledChoices.indices.filter { displayState.shuffledChoices[it].isCorrect }.toSet()
        val isNowCorrect = displayState.selectedAnswerIndices == correctChoiceIndices
        log.i { "Checking answer for Q=$questionId at pageIndex=$pageIndex. Correct=$isNowCorrect." }
        val updatedDisplayStateChecked = displayState.copy(isChecked = true, isCorrect = isNowCorrect)
        _uiState.update { state ->
            val updatedList = state.displayedQuestionPairs.toMutableList()
            updatedList[pageIndex] = currentPair.copy(second = updatedDisplayStateChecked)
            // isSubmitting is one flag shared by all pages, not tracked per question.
            state.copy(isSubmitting = true, displayedQuestionPairs = updatedList)
        }
        screenModelScope.launch {
            val userId = supabaseClient.auth.currentUserOrNull()?.id
            if (userId == null) {
                val errorMsg = "User not logged in."
                _uiState.update { it.copy(isSubmitting = false, errorMessage = errorMsg) }
                snackbarManager.sendMessage("User not logged in.")
                return@launch
            }
            // Null when no entry exists, for example after applyFilter cleared the map.
            val initialState = initialRepetitionStates[questionId]
            submitAnswerUseCase.execute(userId, questionId, isNowCorrect, initialState)
                .onFailure { error ->
                    val errorMsg = "Failed to save progress: ${error.message}"
                    _uiState.update { it.copy(isSubmitting = false, errorMessage = errorMsg) }
                    snackbarManager.sendMessage("Error saving progress.")
                }.onSuccess {
                    log.i { "Progress saved successfully for Q=$questionId." }
                    _uiState.update { it.copy(isSubmitting = false) }
                }
            if (_uiState.value.isSubmitting) {
                _uiState.update { it.copy(isSubmitting = false) }
            }
        }
    }

    /**
     * Copies the applied filter into the temporary selections, so dismissing the dialog leaves the
     * applied filter unchanged. An applied empty collection set stands for all collections, so the
     * dialog then shows none selected.
     */
    fun openFilterDialog() {
        val currentFilter = _uiState.value.filter
        _uiState.update { it.copy(showFilterDialog = true, tempSelectedTopics = currentFilter.topics, tempSelectedCollections = currentFilter.collections) }
    }

    fun dismissFilterDialog() { _uiState.update { it.copy(showFilterDialog = false) } }

    fun toggleTopicInDialog(topic: String) {
        _uiState.update { currentState ->
            val currentTopics = currentState.tempSelectedTopics
            val newTopics = if (topic in currentTopics) { currentTopics - topic } else { currentTopics + topic }
            currentState.copy(tempSelectedTopics = newTopics)
        }
    }

    /**
     * All-or-nothing per subject: with topics [A,B] and {A} selected, both are added, and pressing
     * again removes both. An unknown subject name, or one without topics, makes no change.
     */
    fun toggleSubjectInDialog(subjectName: String) {
        val subjectUUID = _uiState.value.availableSubjects.find { it.name == subjectName }?.id
        val topicsInSubject = subjectUUID?.let { uuid -> _uiState.value.availableTopicsByUUID[uuid] } ?: emptyList()
        if (topicsInSubject.isEmpty()) return
        _uiState.update { currentState ->
            val currentSelectedTopics = currentState.tempSelectedTopics
            val areAllSelected = topicsInSubject.all { it in currentSelectedTopics }
            val newSelectedTopics = if (areAllSelected) { currentSelectedTopics - topicsInSubject.toSet() } else { currentSelectedTopics + topicsInSubject.toSet() }
            currentState.copy(tempSelectedTopics = newSelectedTopics)
        }
    }

    fun toggleCollectionInDialog(collection: String) {
        _uiState.update { currentState ->
            val currentCollections = currentState.tempSelectedCollections
            val newCollections = if (collection in currentCollections) { currentCollections - collection } else { currentCollections + collection }
            currentState.copy(tempSelectedCollections = newCollections)
        }
    }

    /**
     * Compares sizes only. With [x,y] available, {x} selects both and {x,y} clears the selection.
     */
    fun toggleAllCollectionsInDialog() {
        _uiState.update { currentState ->
            val allAvailableSet = currentState.availableCollections.toSet()
            val currentSelected = currentState.tempSelectedCollections
            val newSelection = if (currentSelected.size == allAvailableSet.size && allAvailableSet.isNotEmpty()) { emptySet() } else { allAvailableSet }
            currentState.copy(tempSelectedCollections = newSelection)
        }
    }

    /**
     * Subject ids come from the chosen topics. Topics missing from the map add no subject but stay
     * in the topic set. Selecting no collections or all of them stores an empty set, so 3 of 3
     * selected becomes {}. A fresh QuestionFilter object is always built, which the identity
     * checks in loadQuestionForIndex rely on.
     */
    fun applyFilter() {
        val selectedTopics = _uiState.value.tempSelectedTopics
        val derivedSubjectIds = selectedTopics.mapNotNull { selectedTopic -> topicToSubjectUUIDMap[selectedTopic] }.toSet()
        val selectedCollections = _uiState.value.tempSelectedCollections
        val allAvailableCollections = _uiState.value.availableCollections
        val collectionsToApply = if (selectedCollections.isEmpty() || selectedCollections.size >= allAvailableCollections.size) { emptySet() } else { selectedCollections }
        val newFilter = QuestionFilter(subjects = derivedSubjectIds, topics = selectedTopics, collections = collectionsToApply)
        log.i { "Applying new filter: $newFilter" }
        initialRepetitionStates.clear()
        val previousSubjects = _uiState.value.availableSubjects
        val previousTopics = _uiState.value.availableTopics
        val previousTopicsByUUID = _uiState.value.availableTopicsByUUID
        val previousCollections = _uiState.value.availableCollections
        // Replaces the whole state, so the list, pager index, error and flags reset, and only the
        // available options carry over. The following load of index 0 is then a first load.
        _uiState.value = PracticeUiState(isLoadingInitial = true, filter = newFilter, availableSubjects = previousSubjects, availableTopics = previousTopics, availableTopicsByUUID = previousTopicsByUUID, availableCollections = previousCollections, showFilterDialog = false)
        loadQuestionForIndex(0)
    }

    fun clearErrorMessage() { _uiState.update { it.copy(errorMessage = null) } }

}
