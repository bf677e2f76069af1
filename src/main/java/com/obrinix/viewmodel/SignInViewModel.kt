/*
 * Backs a sign-in screen with Compose state that the UI reads and updates through the change
 * handlers. On construction it decodes a session stored in settings under "session_key" and writes
 * it back. It then asks the profiles table in the background whether that user has a row, and
 * publishes the answer in isProfileComplete. signIn sends the typed email and password to Supabase
 * auth and waits for the session status to settle. It maps failures to user-facing text in
 * errorMessage, and isLoading covers the whole attempt.
 */
package com.obrinix.viewmodel

import androidx.compose.runtime.MutableState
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
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import unnamed.Profile

class SignInViewModel(
    val supabaseClient: SupabaseClient,
    val settings: Settings,
    private val userSessionManager: UserSessionManager
) : ScreenModel {
    val input_email: MutableState<String> = mutableStateOf("")
    val input_password: MutableState<String> = mutableStateOf("")
    val isLoading: MutableState<Boolean> = mutableStateOf(false)
    val errorMessage: MutableState<String> = mutableStateOf("")
    /**
     * Null means unknown or the query failed; false means no user id or no matching profile row.
     */
    val isProfileComplete: MutableState<Boolean?> = mutableStateOf<Boolean?>(null)
    /**
     * ignoreUnknownKeys lets a stored session with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // Restore a stored session; drop it if it can no longer be decoded
        val raw = settings.getStringOrNull("session_key")
        if (raw != null) {
            try {
                val session = json.decodeFromString(UserSession.serializer(), raw)
                settings.putString("session_key", json.encodeToString(UserSession.serializer(), session))
                screenModelScope.launch {
                    // A session with no user id reports false without querying profiles; a failed
                    // query leaves null.
                    isProfileComplete.value = runCatching { checkIfProfileExists(session.user?.id) }.getOrNull()
                }
            } catch (e: Exception) {
                // Any decode failure lands here, so a broken entry is removed and the next start
                // finds no session.
                settings.remove("session_key")
            }
        }
    }

    fun onEmailChange(newEmail: String) {
        input_email.value = newEmail
    }

    fun onPasswordChange(newPassword: String) {
        input_password.value = newPassword
    }

    /**
     * Checks the message by case-insensitive prefix, in order; "invalid_credentials: x" gives
     * "Incorrect email or password", and an empty message gives "Authentication failed".
     */
    private fun categorizeErrorMessage(rawError: String): String {
        val logger = logging("SIGNIN")
        logger.i(tag = logger.tagName){rawError}
        return when {
            rawError.startsWith("invalid_credentials", true) -> "Incorrect email or password"
            rawError.startsWith("user_not_found", true) -> "Account doesn't exist"
            rawError.startsWith("validation_failed", true) -> "Please check that all fields are filled in correctly"
            rawError.startsWith("permission denied", true) -> "Permission denied"
            rawError.startsWith("email_not_confirmed", true) -> "Email not confirmed."
            else -> "Authentication failed"
        }
    }

    private suspend fun checkIfProfileExists(userId: String?): Boolean {
        if (userId == null) return false
        val result = supabaseClient
            .from("profiles")
            .select(Columns.ALL) {
                filter {
                    eq("user_id", userId)
                }
            }
        val profiles = result.decodeAs<List<Profile>>()
        // True when at least one row has this user_id; network or decode errors propagate to the
        // caller.
        return profiles.firstOrNull() != null
    }

    fun signIn() {
        screenModelScope.launch {
            isLoading.value = true
            // Clears the previous attempt's error so only this attempt's result shows.
            errorMessage.value = ""
            try {
                supabaseClient.auth.signInWith(Email) {
                    email = input_email.value
                    password = input_password.value
                }
                // Suspends until the status is Authenticated or NotAuthenticated, skipping any
                // other status emitted first.
                val status = supabaseClient.auth.sessionStatus.first {
                    it is SessionStatus.Authenticated || it is SessionStatus.NotAuthenticated
                }
                if (status !is SessionStatus.Authenticated) {
                    errorMessage.value = "Authentication failed."
                }
            } catch (e: Exception) {
                errorMessage.value = categorizeErrorMessage(e.message ?: "")
            } finally {
                // Runs after success, a rejected status or an exception, so the loading flag is
                // always reset.
                isLoading.value = false
            }
        }
    }
}
