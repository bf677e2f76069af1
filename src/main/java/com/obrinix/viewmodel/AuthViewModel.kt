/*
 * Handles authentication deep links for a screen. handleDeepLink reads the link's query parameters
 * with extractUrlParams and runs in a coroutine on screenModelScope. If a code is present, it
 * exchanges the code for a Supabase session and then reloads the current user. Failures and links
 * without a code are reported to the user through snackbarManager. categorizeErrorMessage logs a
 * raw error and maps it to a short message.
 */
package com.obrinix.viewmodel

import com.diamondedge.logging.logging
import com.obrinix.ui.SnackbarManager
import com.russhwolf.settings.Settings
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.launch

class AuthViewModel(
    val supabaseClient: SupabaseClient,
    val settings: Settings,
    internal val snackbarManager: SnackbarManager

    ) : ScreenModel {

    val log = logging("AuthViewModel")

    override fun onDispose() {
        super.onDispose()
    }

    fun extractUrlParams(url: String): Map<String, String> {
        return url.substringAfter("?", "")
            .split("&")
            .filter { it.contains("=") }
            .associate { it.split("=", limit = 2).let { parts -> parts[0] to parts[1] } }
    }

    fun handleDeepLink(url: String) {
        screenModelScope.launch {
            try {
                val params = extractUrlParams(url)
                val code = params["code"]
                if (code != null) {
                    supabaseClient.auth.exchangeCodeForSession(code)
                    // updateSession = true also stores the fetched user on the current session.
                    val userId = supabaseClient.auth.retrieveUserForCurrentSession(updateSession = true).id
                    log.d { "Session in AuthViewModel: ${supabaseClient.auth.sessionStatus.value is SessionStatus.Authenticated}" }
                } else {
                    log.d { "No code in link: $url" }
                    snackbarManager.sendMessage("No code in link")
                }
            } catch (e: Exception) {
                // The error is detected by its message text, so the device-specific message
                // appears only when that exact phrase is present.
                if (e.message?.contains("No code verifier stored") == true) {
                    snackbarManager.sendMessage("Security link requested on different device. Couldn't authenticate the request here.")
                } else {
                    snackbarManager.sendMessage("Failed to open link: ${e.message}")
                    log.e { "Deep link handling exception: $e" }
                }
            }
        }
    }
    @Suppress("MemberVisibilityCanBePrivate")
    private fun categorizeErrorMessage(rawError: String): String {
        log.e { rawError }
        // The check ignores case, and any error without this marker becomes the generic "Request
        // failed".
        return if (rawError.contains("over_email_send_rate_limit", ignoreCase = true)) {
            "Over email send rate limit"
        } else {
            "Request failed"
        }
    }
}
