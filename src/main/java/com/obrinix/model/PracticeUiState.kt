/*
 * Immutable practice-screen state grouping loading and submit flags, the displayed question pages
 * with their pager position, filter options with temporary selections, and error text.
 */
package com.obrinix.model

/**
 * Every field has a default, so PracticeUiState() starts with initial loading true, empty
 * collections and QuestionFilter.default().
 */
data class PracticeUiState(
    val isLoadingInitial: Boolean = true,
    val isLoadingNext: Boolean = false,
    val isSubmitting: Boolean = false,
    val displayedQuestionPairs: List<Pair<Question, QuestionDisplayState>> = emptyList(),
    val currentPagerIndex: Int = 0,
    val filter: QuestionFilter = QuestionFilter.default(),
    val availableSubjects: List<Subject> = emptyList(),
    val availableTopics: Map<String, List<String>> = emptyMap(),
    val availableTopicsByUUID: Map<String, List<String>> = emptyMap(),
    val availableCollections: List<String> = emptyList(),
    val showFilterDialog: Boolean = false,
    val tempSelectedTopics: Set<String> = emptySet(),
    val tempSelectedCollections: Set<String> = emptySet(),
    val noMoreQuestionsForFilter: Boolean = false,
    val errorMessage: String? = null
)
