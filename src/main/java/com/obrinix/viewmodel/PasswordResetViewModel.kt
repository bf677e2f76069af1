/*
 * Drives a set-new-password screen. The UI writes both fields into Compose state and then calls
 * updatePassword, which checks that they match and are at least 8 characters before asking
 * Supabase Auth to change the current user's password. Validation failures and outcomes go out as
 * snackbar messages from coroutines on screenModelScope. isLoading stays true during the request
 * and is cleared in finally, and updateSuccess becomes true only when updateUser returns without
 * throwing.
 */
package com.obrinix.viewmodel

import androidx.compose.runtime.mutableStateOf
import com.diamondedge.logging.logging
import com.obrinix.domain.UserSessionManager
import com.obrinix.repository.AuthRepository
import com.obrinix.ui.SnackbarManager
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

class PasswordResetViewModel(
    private val authRepository: AuthRepository,
    val supabaseClient: SupabaseClient,
    private val snackbarManager: SnackbarManager,
    val userSessionManager: UserSessionManager
) : ScreenModel {
    val log = logging("PasswordResetViewModel")
    val newPassword = mutableStateOf("")
    val confirmPassword = mutableStateOf("")
    val isLoading = mutableStateOf(false)
    val updateSuccess = mutableStateOf(false)


    fun updatePassword() {
        // The match check runs first, so "abc" against "abd" reports a mismatch rather than a
        // short password; each failed check returns before isLoading is touched.
        if (newPassword.value != confirmPassword.value) {
            screenModelScope.launch { log.e { "ERR not match" }; snackbarManager.sendMessage("Passwords do not match"); log.e { "not match SENT" } }
            return
        }

        if (newPassword.value.length < 8) {
            screenModelScope.launch { log.e { "ERR pwd smol" }; snackbarManager.sendMessage("Password is too short"); log.e { "pwd smol SENT" } }
            return
        }

        isLoading.value = true

        screenModelScope.launch {
            try {

                // The update uses the client held by userSessionManager, not the constructor's
                // supabaseClient.
                val supabase = userSessionManager.supabaseClient

                supabase.auth.updateUser {
                    password = newPassword.value
                }

                snackbarManager.sendMessage("Password updated successfully!")
                updateSuccess.value = true
            } catch (e: Exception) {
                log.e { "Password reset error: ${e.message}" }
                snackbarManager.sendMessage("Error updating password: ${e.message}")
            } finally {
                isLoading.value = false
            }
        }
    }
}
