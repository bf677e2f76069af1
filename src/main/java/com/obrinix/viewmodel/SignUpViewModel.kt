/*
 * Holds the sign-up screen's Compose state and drives Supabase email authentication from it. The
 * UI passes typed credentials through the change handlers. registerAccount creates an account and
 * flags that a verification email was sent. signUp signs in with the same credentials, waits for a
 * settled session status, and stores the serialized session in Settings before flagging success.
 * Both clear errorMessage and raise isLoading before their call, and map exception text to a short
 * user-facing message.
 */
package com.obrinix.viewmodel

import androidx.compose.runtime.mutableStateOf

import com.diamondedge.logging.logging
import com.obrinix.domain.UserSessionManager
import com.russhwolf.settings.Settings

import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class SignUpViewModel(
    val supabaseClient: SupabaseClient,
    private val settings: Settings,
    private val userSessionManager: UserSessionManager, // Injected UserSessionManager
) : ScreenModel {
    val log = logging("SignUpViewModel")
    var input_email = mutableStateOf("")
        private set
    var input_password = mutableStateOf("")
        private set
    var isLoading = mutableStateOf(false)
        private set
    var errorMessage = mutableStateOf("")
        private set
    var isSignedUp = mutableStateOf(false)
        private set
    var emailVerificationSent = mutableStateOf(false) // Track if verification email was sent
        private set
    /**
     * Json configuration used by signUp to encode the session.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun onDispose() {
        super.onDispose()
    }

    fun onEmailChange(newEmail: String) {
        input_email.value = newEmail
    }

    fun onPasswordChange(newPassword: String) {
        input_password.value = newPassword
    }

    /**
     * Codes are matched case-insensitively in order, so the first match wins: a message holding
     * both "user_not_found" and "validation_failed" yields "Account doesn't exist". A missing
     * message, or one with no known code, falls through to "Authentication failed".
     */
    private fun categorizeErrorMessage(rawError: String): String {
        log.e { rawError }
        log.e { "HASHSAH" }
        return when {
            rawError.contains(
                "invalid_credentials",
                true
            ) -> "Invalid credentials"
            rawError.contains("user_not_found", true) -> "Account doesn't exist"
            rawError.contains(
                "validation_failed",
                true
            ) -> "Please check that all fields are filled in correctly."
            rawError.contains("email_not_confirmed", true) -> "Email not confirmed."
            else -> "Authentication failed"
        }
    }

    fun registerAccount() {
        screenModelScope.launch {
            isLoading.value = true
            errorMessage.value = ""

            try {
                supabaseClient.auth.signUpWith(Email) {
                    email = input_email.value
                    password = input_password.value
                }

                // Reached only when signUpWith returns without throwing, so a failed registration
                // leaves this flag unchanged.
                emailVerificationSent.value = true // Indicate that registration was successful
            } catch (e: Exception) {
                errorMessage.value = categorizeErrorMessage(e.message ?: "")
            } finally {
                // Runs on success and failure alike, so the loading indicator never stays on after
                // the call ends.
                isLoading.value = false
            }
        }
    }

    fun signUp() {
        log.e { "signUp called" }
        screenModelScope.launch {
            isLoading.value = true
            errorMessage.value = ""
            try {
                // Attempt sign in
                supabaseClient.auth.signInWith(Email) {
                    email = input_email.value
                    password = input_password.value
                }
                // Wait until the session status is Authenticated or NotAuthenticated
                val sessionStatus =
                    supabaseClient.auth.sessionStatus.first { it is SessionStatus.Authenticated || it is SessionStatus.NotAuthenticated }
                // sessionStatus.first suspends until a settled Authenticated or NotAuthenticated
                // status arrives, skipping any other intermediate states.
                if (sessionStatus is SessionStatus.Authenticated) {
                    // Now get the session synchronously
                    val userSession = supabaseClient.auth.currentSessionOrNull()
                    if (userSession == null) {
                        errorMessage.value = "No session available after sign in."
                    } else {
                        val userId = userSession.user?.id
                        if (userId == null) {
                            errorMessage.value = "User information is missing from session."
                        } else {
                            // The full UserSession is stored as JSON under "session_key", so any
                            // reader must use the same key and UserSession.serializer() to restore
                            // it.
                            val sessionJson = json.encodeToString(UserSession.serializer(), userSession)
                            // Save session to settings
                            settings.putString("session_key", sessionJson)
                            isSignedUp.value = true
                        }
                    }
                } else {
                    // Any settled status other than Authenticated ends up here, whatever the
                    // server's reason.
                    errorMessage.value = "Email not verified or sign in failed."
                }
            } catch (e: Exception) {
                errorMessage.value = categorizeErrorMessage(e.message ?: "")
            } finally {
                isLoading.value = false
            }
        }
    }
}
