/*
 * Sends a Supabase password-reset email to the address held in the email state when sendResetEmail
 * is called. isLoading is set before the coroutine starts and cleared in finally on success or
 * failure. emailSent becomes true only on success, and either outcome is reported as a snackbar
 * message.
 */
package com.obrinix.viewmodel

import androidx.compose.runtime.mutableStateOf
import com.obrinix.ui.SnackbarManager
import com.obrinix.util.deepLinkDestinations
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

class RequestPasswordResetViewModel(
    private val supabaseClient: SupabaseClient,
    private val snackbarManager: SnackbarManager
) : ScreenModel {
    val email = mutableStateOf("")
    val isLoading = mutableStateOf(false)
    val emailSent = mutableStateOf(false)

    fun sendResetEmail() {
        isLoading.value = true
        screenModelScope.launch {
            try {
                // The email is passed unchecked, so an empty address reaches Supabase, and any
                // error it raises ends in the catch; the redirect URL carries
                // deepLinkDestinations.reset as its query value.
                supabaseClient.auth.resetPasswordForEmail(
                    email = email.value, redirectUrl = "https://app.reset-portal.example/?a=${deepLinkDestinations.reset}"
                )
                emailSent.value = true
                snackbarManager.sendMessage("Password reset link sent")
            } catch (e: Exception) {
                snackbarManager.sendMessage("Error: ${e.message}")
            } finally {
                isLoading.value = false
            }
        }
    }
}
