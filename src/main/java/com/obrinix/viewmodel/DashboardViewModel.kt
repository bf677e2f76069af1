package com.obrinix.viewmodel

import com.diamondedge.logging.logging
import com.obrinix.domain.UserSessionManager
import com.obrinix.model.UserState
import com.obrinix.ui.SnackbarManager
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Exposes the shared user state read-only and starts the initial user data load when the screen
 * model is created.
 */
class DashboardViewModel(
    internal val userSessionManager: UserSessionManager,
    internal val supabaseClient: SupabaseClient,
    private val _userState: MutableStateFlow<UserState?>, // Inject the state holder
    internal val snackbarManager: SnackbarManager
) : ScreenModel {
    // The UI will observe this single source of truth.
    val userState: StateFlow<UserState?> = _userState
    val log = logging("DashboardViewModel")

    /**
     * The load runs once per screen model instance, inside screenModelScope.
     */
    init {
        screenModelScope.launch {
            try {
                userSessionManager.loadInitialUserData()
            } catch (e: Exception) {
                // The exception message is shown to the user as part of the snackbar text.
                snackbarManager.sendMessage("Session error: ${e.message}")
                // Mark data as loaded so the UI does not wait forever after a failure
                _userState.update {
                    (it ?: UserState()).copy(isLoading = false, isDataLoaded = true)
                }
            }
        }
    }
}
