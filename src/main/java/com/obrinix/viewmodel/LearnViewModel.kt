/*
 * Holds the Learn screen's state as a single StateFlow that the UI observes. Two sources feed it:
 * the shared user-state flow supplies the subject list, and a Supabase query supplies modules with
 * their nested topics. Construction starts both the subject collection and the first module load,
 * and refreshHomeData later reloads user data and modules together. Pager page positions for each
 * subject live in a separate plain map outside the flow.
 */
package com.obrinix.viewmodel

import com.diamondedge.logging.logging
import com.obrinix.domain.UserSessionManager
import com.obrinix.model.LearnUiState
import com.obrinix.model.ModuleWithTopics
import com.obrinix.model.UserState
import com.obrinix.ui.SnackbarManager
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LearnViewModel(
    private val supabaseClient: SupabaseClient,
    private val userSessionManager: UserSessionManager,
    private val userState: StateFlow<UserState>,
    internal val snackbarManager: SnackbarManager
) : ScreenModel {

    private val log = logging("LearnViewModel")
    private val _uiState = MutableStateFlow(LearnUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Kept outside uiState so that saving a page changes no observed state; keys are subject IDs,
     * and a subject with no saved page reads as page 0.
     */
    private val pagerPositions = mutableMapOf<String, Int>()

    override fun onDispose() {
        super.onDispose()
    }

    init {
        screenModelScope.launch {
            // Runs for the screen model's lifetime; each emission replaces the subject list, and a
            // null list becomes an empty one.
            userState.collect { state ->
                log.e { "GLOBAL USER STATE: ${state.subjects}" }

                val subjects = state.subjects ?: emptyList()
                _uiState.update { it.copy(subjects = subjects) }
            }
        }

        fetchInitialData()
    }

    private fun fetchInitialData() {
        screenModelScope.launch {
            // Only set refreshing if we aren't already refreshing
            val isInitialLoad = !_uiState.value.isRefreshing
            if (isInitialLoad) _uiState.update { it.copy(isRefreshing = true) }

            try {
                fetchModulesAndTopics()
            } catch (e: Exception) {
                // A failed first load marks the screen offline, while the failure message itself
                // comes from fetchModulesAndTopics.
                _uiState.update { it.copy(isOffline = true) }
            } finally {
                if (_uiState.value.isRefreshing) {
                    _uiState.update { it.copy(isRefreshing = false) }
                }
            }
        }
    }

    fun refreshHomeData() {
        screenModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            try {
                // coroutineScope waits for both loads; if either one throws, the other is
                // cancelled and the exception reaches the catch below.
                coroutineScope {
                    launch { userSessionManager.refreshUserData() }
                    launch { fetchModulesAndTopics() }
                }
            } catch (e: Exception) {
                snackbarManager.sendMessage("Refresh failed.")
            } finally {
                _uiState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    private suspend fun fetchModulesAndTopics() {
        try {
            val modulesWithTopics = supabaseClient
                .from("modules")
                .select(Columns.raw("*, topics(*)")) {
                    order("in_order", Order.ASCENDING)
                    // This second order sorts the embedded topics within each module, not the
                    // modules themselves.
                    order("in_order", Order.ASCENDING, referencedTable = "topics")
                }
                .decodeList<ModuleWithTopics>()

            // An existing selection is kept; otherwise the first module's subjectId is chosen, and
            // an empty module list leaves the selection null.
            _uiState.update { state ->
                state.copy(
                    modules = modulesWithTopics,
                    // Set first subject ID as default selected if none exists
                    selectedSubjectId = state.selectedSubjectId ?: modulesWithTopics.firstOrNull()?.subjectId
                )
            }
        } catch (e: Exception) {
            snackbarManager.sendMessage("Couldn't fetch study modules.")
            log.e { e.message }
            // Rethrown so callers react too: the initial load sets isOffline, and a refresh also
            // shows its own failure message.
            throw e
        }
    }

    fun selectSubject(subjectId: String) {
        _uiState.update { it.copy(selectedSubjectId = subjectId) }
    }

    // Called during swipes to save the page without triggering Recompositions
    fun onPagerScrolled(subjectId: String, page: Int) {
        pagerPositions[subjectId] = page
    }

    fun getInitialPageForSubject(subjectId: String): Int {
        return pagerPositions[subjectId] ?: 0
    }
}
