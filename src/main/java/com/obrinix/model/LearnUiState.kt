/*
 * Immutable screen state; by default both lists are empty, no subject is selected, and both flags
 * are false.
 */
package com.obrinix.model

data class LearnUiState(
    val modules: List<ModuleWithTopics> = emptyList(),
    val subjects: List<Subject> = emptyList(),
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val selectedSubjectId: String? = null
)
