/*
 * Collects a name and an optional avatar URL from the UI, then creates a profile row for the
 * signed-in user and passes the result on. completeProfile reads the session user id, inserts into
 * the "profiles" table with role "student", and asks for the inserted row back through select().
 * It then caches that row as JSON in settings and merges it into the injected user-state flow, so
 * anything holding that flow sees the new profile. isLoading spans the whole coroutine.
 * errorMessage is cleared at the start and set on each failure path.
 */
package com.obrinix.viewmodel

import androidx.compose.runtime.mutableStateOf
import com.diamondedge.logging.logging
import com.obrinix.model.UserState
import com.russhwolf.settings.Settings
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import unnamed.Profile

class CompleteProfileViewModel(
    private val supabaseClient: SupabaseClient,
    private val settings: Settings,
    private val _userState: MutableStateFlow<UserState?>, // Inject state holder
) : ScreenModel {

    // Input fields state
    val input_name = mutableStateOf("")
    /**
     * An empty string means no avatar and is sent as null in the insert.
     */
    val input_avatarUrl = mutableStateOf("")

    // UI state
    val isLoading = mutableStateOf(false)
    val errorMessage = mutableStateOf("")
    /**
     * This is set to true only after the insert, the settings write and the state update all
     * succeed, and nothing here resets it.
     */
    val isProfileCompleted = mutableStateOf(false)

    /**
     * Update name field
     */
    fun onNameChange(newName: String) {
        input_name.value = newName
    }

    /**
     * Update avatar URL field
     */
    fun onAvatarSelected(newAvatarUrl: String) {
        input_avatarUrl.value = newAvatarUrl
    }

    /**
     * Categorize error messages for user-friendly display
     */
    private fun categorizeErrorMessage(rawError: String): String {
        val log = logging("COMPLETE PROFILE")
        log.i { rawError }
        // Any message without "validation_failed" in any letter case falls to the generic text.
        // This includes the empty string passed for an exception with no message.
        return when {
            // Check for the specific validation error from Supabase
            rawError.contains("validation_failed", ignoreCase = true) -> "Please check that all fields are filled in correctly."
            else -> "Profile creation failed"
        }
    }

    /**
     * Complete profile creation - save to database and settings
     */
    fun completeProfile() {
        screenModelScope.launch {
            // The finally block clears this again on every exit, including the early returns
            // inside the try.
            isLoading.value = true
            // Reset error state
            errorMessage.value = ""

            try {
                // Get current authenticated user ID
                val userId = supabaseClient.auth.currentSessionOrNull()?.user?.id
                if (userId == null) {
                    errorMessage.value = "User information is missing. Please sign in again."
                    return@launch
                }

                // Prepare profile data for database insertion
                val profileData = mapOf(
                    "user_id" to userId,
                    "name" to input_name.value,
                    "avatar_url" to input_avatarUrl.value.ifEmpty { null },
                    "role" to "student"
                )

                // Insert profile into database
                val response = supabaseClient
                    .from("profiles")
                    .insert(listOf(profileData)) { select() }

                // Extract created profile from response
                val createdProfile = response.decodeAs<List<Profile>>().firstOrNull()

                // If the server returns an empty list, settings and user state are left unchanged.
                if (createdProfile == null) {
                    errorMessage.value = "Profile creation failed on the server."
                    return@launch
                }

                // Save to local settings as backup/cache
                settings.putString("profile", Json.encodeToString(createdProfile))

                // If the state is still null, a default UserState is created so the profile is
                // kept.
                _userState.update {
                    (it ?: UserState()).copy(profile = createdProfile)
                }

                // Mark profile as completed
                isProfileCompleted.value = true

            } catch (exception: Exception) {
                errorMessage.value = categorizeErrorMessage(exception.message ?: "")
            } finally {
                isLoading.value = false
            }
        }
    }
}
