/*
 * Keeps the home screen's user state and runs the account actions against Supabase, each in its
 * own coroutine on screenModelScope. Construction starts a profile load that fills three Compose
 * state holders from the auth session and the "profiles" table. updateAvatar, signOut and
 * deleteAccount then change that table, the local Settings cache or the session. Failures become
 * snackbar messages rather than thrown errors, and the launched jobs run without any ordering
 * between them.
 */
package com.obrinix.viewmodel

import androidx.compose.runtime.mutableStateOf
import com.diamondedge.logging.logging
import com.obrinix.ui.SnackbarManager
import com.russhwolf.settings.Settings
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import unnamed.Profile

class HomeViewModel(
    val supabaseClient: SupabaseClient,
    private val settings: Settings,
    internal val snackbarManager: SnackbarManager,
) : ScreenModel {
    val log = logging("HomeViewModel")

    /**
     * Compose state read by the UI; userName and userEmail stay empty until the profile load fills
     * them.
     */
    val userName = mutableStateOf("")
    val userEmail = mutableStateOf("")
    /**
     * Placeholder shown until a loaded profile has a non-null avatar_url or an avatar update
     * succeeds.
     */
    val userAvatar = mutableStateOf("https://cdn.example/avatars/unknown.png")

    init {
        // Runs during construction, so the UI first sees the default values, which change later
        // when the coroutine finishes.
        loadUserProfile()
    }

    private fun loadUserProfile() {
        screenModelScope.launch {
            // With no signed-in user nothing is fetched and every field keeps its default.
            val user = supabaseClient.auth.currentUserOrNull() ?: return@launch
            // Set before the query, so the email shows even if the profile fetch fails.
            userEmail.value = user.email.orEmpty()
            // Fetch user profile
            try {
                val response = supabaseClient
                    .from("profiles")
                    .select(Columns.ALL) {
                        filter {
                            Profile::user_id eq user.id
                        }
                    }

                // Only the first matching row is used; with no row, name and avatar keep their
                // current values.
                val profile = response.decodeList<Profile>().firstOrNull()
                if (profile != null) {
                    userName.value = profile.name
                    // A null avatar_url keeps the placeholder.
                    profile.avatar_url?.let { userAvatar.value = it }
                }
            } catch (e: HttpRequestException) {
                // This clause must stay above the generic Exception clause, or offline errors
                // would get the generic message.
                snackbarManager.sendMessage("Profile Error: Offline")
            } catch (e: Exception) {
                snackbarManager.sendMessage("Loading Profile Exception: ${e.message}")
            }
        }
    }

    fun updateAvatar(newAvatarUrl: String) {
        screenModelScope.launch {
            val user = supabaseClient.auth.currentUserOrNull() ?: return@launch
            // Update the avatar_url in the database
            try {
                supabaseClient
                    .from("profiles")
                    .update(
                        mapOf("avatar_url" to newAvatarUrl)
                    ) {
                        filter {
                            Profile::user_id eq user.id
                        }
                    }
                // Local state changes only after the update call returns without throwing, so a
                // failed write leaves the old avatar shown.
                userAvatar.value = newAvatarUrl
            } catch (e: Exception) {
                // Offline failures are dropped silently here, unlike in the profile load.
                if (e is HttpRequestException) {
                    // Offline errors are ignored here
                } else {
                    snackbarManager.sendMessage("Updating Avatar Exception: ${e.message}")
                }
            }
        }
    }

    fun signOut() {
        screenModelScope.launch {
            // Cached keys are removed before the network sign-out, so they are gone even if
            // signOut throws.
            settings.remove("session_key") // Delete session from cache
            settings.remove("profile")
            try {
                supabaseClient.auth.signOut()
            } catch (e: Exception) {
                if (e is HttpRequestException) {
                    snackbarManager.sendMessage("Error signing out - No connection")
                } else {
                    snackbarManager.sendMessage("Updating Avatar Exception: ${e.message}")
                }
            }

        }
    }

    fun deleteAccount() {
        log.d { "Account deletion started" }
        screenModelScope.launch {
            // Decoding succeeds only when the keys returned by delete_user match these property
            // names.
            @Serializable
            data class DeleteResult(
                val deleted_profile_count: Int,
                val deleted_user_count: Int,
            )

            // The user is not used further; this line only stops deletion when there is no
            // session.
            val user = supabaseClient.auth.currentUserOrNull() ?: return@launch
            try {
                val response = supabaseClient.postgrest.rpc("delete_user")
                // An empty result list counts as failure, and so does a row in which either count
                // is below one, e.g. 1 profile but 0 users.
                val result = response.decodeList<DeleteResult>().firstOrNull() ?: run {
                    log.d { "Deletion error: no result" }
                    snackbarManager.sendMessage("Deletion failed: No result returned from delete_user.")
                    return@launch
                }

                // Ensure both counts are at least 1
                if (result.deleted_user_count < 1 || result.deleted_profile_count < 1) {
                    log.d { "Deletion error: unexpected result" }
                    snackbarManager.sendMessage("Deletion failed: Unexpected result counts.")
                    return@launch
                }

                // The cache is cleared and success reported only after both checks pass; sign-out
                // comes last.
                settings.remove("session_key")
                settings.remove("profile")
                snackbarManager.sendMessage("Account deleted")
                supabaseClient.auth.signOut()
            } catch (e: Exception) {
                // An error thrown by the final signOut also lands here, after "Account deleted"
                // has already been sent.
                log.d { "Deletion error: exception: $e" }
                snackbarManager.sendMessage("Error deleting account: ${e.message}")
            }
        }
    }
}
