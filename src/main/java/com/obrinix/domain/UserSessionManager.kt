package com.obrinix.domain

import com.diamondedge.logging.logging
import com.obrinix.model.Course
import com.obrinix.model.CourseSubject
import com.obrinix.model.Enrollment
import com.obrinix.model.Subject
import com.obrinix.model.UserState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import unnamed.Profile

/**
 * Manages user session data.
 *
 * Handles fetching, holding, and clearing user-specific data that is loaded after a user
 * successfully authenticates.
 *
 * @param supabaseClient The Supabase client for API communication.
 * @param userStateFlow The StateFlow that holds the UserState.
 */
class UserSessionManager(
    val supabaseClient: SupabaseClient,
    private val userStateFlow: MutableStateFlow<UserState>
) {

    // --- Logging ---
    private val log = logging("UserSessionManager")

    // --- Public Methods ---

    /* Loads the user data for the first time, showing the loading state while it runs. */
    suspend fun loadInitialUserData() {
        // 1. Immediately enter a loading state to provide UI feedback without clearing old data.
        userStateFlow.update { it.copy(isLoading = true) }

        // As in refreshUserData, exceptions other than HttpRequestException are rethrown, and
        // isOffline is left as it was.
        try {
            // 2. Perform the full fetch with unified error handling.
            fetchFullUserState()
        } catch (e: HttpRequestException) {
            // 3. Handle specific network or server errors gracefully.
            userStateFlow.update { it.copy(isOffline = true) }
        } catch (e: Exception) {
            // Only the message is logged here; fetchFullUserState has already logged the full
            // exception.
            log.e { "loadInitialUserData: ${e.message}" }
            throw e
        } finally {
            // 4. Conclude the loading state. This ensures the UI is never stuck in a loading wheel.
            userStateFlow.update { it.copy(isLoading = false) }
        }
    }

    /**
     * Loads or refreshes the detailed user data (profile, enrollments etc...) from the Supabase backend.
     *
     * Network or server errors are reflected in the error state of the central [UserState];
     * any other exception is rethrown. The refreshing state is always reset afterwards.
     */
    suspend fun refreshUserData() {
        // 1. Enter the 'isRefreshing' state for subtle UI feedback (e.g., a pull-to-refresh indicator).
        userStateFlow.update { it.copy(isRefreshing = true) }

        try {
            // 2. Perform the data fetch within a try-catch block for robust error handling.
            fetchFullUserState()

        } catch (e: HttpRequestException) {
            // 3. Handle specific, expected network or server errors gracefully.
            userStateFlow.update { it.copy(isOffline = true) }
            // A specific log isn't needed here as the UI state already reflects the failure.

        } catch (e: Exception) {
            // 4. Any other error is passed on to the caller.
            throw e

        } finally {
            // 5. Conclude the refreshing process. This is guaranteed to run, ensuring the UI
            //    never gets stuck in a loading state. We only turn off 'isRefreshing',
            //    leaving 'isLoading' untouched, as this is a background refresh.
            userStateFlow.update { it.copy(isRefreshing = false) }
        }
    }

    /**
     * Fetches the full user state from the Supabase backend.
     * Profile and enrollments are fetched in parallel; the enrollments then determine
     * which courses and subjects to load. Failures are logged and rethrown.
     */
    private suspend fun fetchFullUserState() {
        try {
            // Refresh the user of the current session before reading its id.
            supabaseClient.auth.retrieveUserForCurrentSession(updateSession = true)
            // With no session this returns without touching the state or raising an error; the
            // callers' finally blocks still clear their loading flags.
            val userId = supabaseClient.auth.currentSessionOrNull()?.user?.id ?: return

            // --- PARALLEL DATA FETCHING ---
            val (userProfile, userEnrollments) = coroutineScope {
                // Both queries run at once inside coroutineScope; if either throws, the other is
                // cancelled and the exception leaves the scope, so nothing is written to the
                // state.
                val profileDeferred = async {
                    supabaseClient.from("profiles").select { filter { eq("user_id", userId) } }
                        .decodeList<Profile>().firstOrNull()
                }
                val enrollmentsDeferred = async {
                    supabaseClient.from("enrollments").select { filter { eq("user_id", userId) } }
                        .decodeList<Enrollment>()
                }
                Pair(profileDeferred.await(), enrollmentsDeferred.await())
            }

            // --- DYNAMIC DATA FETCHING ---
            val courseIds = userEnrollments.map { it.course_id }.distinct()
            // courseIds is empty only when userEnrollments is empty, so the emptyList() below
            // matches what was fetched. The course and subject queries are skipped.
            if (courseIds.isEmpty()) {
                userStateFlow.update {
                    it.copy(
                        profile = userProfile,
                        enrollments = emptyList(),
                        enrolledCourses = emptyList(),
                        subjects = emptyList(),
                        isOffline = false
                    )
                }
                return
            }

            // Unlike profile and enrollments, these queries run one after another.
            val userCourses = supabaseClient.from("courses").select { filter { isIn("id", courseIds) } }
                .decodeList<Course>()
            val courseSubjects = supabaseClient.from("course_subjects").select { filter { isIn("course_id", courseIds) } }
                .decodeList<CourseSubject>()

            // Courses that share a subject produce one id, e.g. two course_subjects rows with the
            // same subjectId give one entry.
            val subjectIds = courseSubjects.map { it.subjectId }.distinct()
            val userSubjects = if (subjectIds.isNotEmpty()) {
                supabaseClient.from("subjects").select { filter { isIn("id", subjectIds) } }
                    .decodeList<Subject>()
            } else {
                emptyList()
            }

            // --- ATOMIC STATE UPDATE ---
            userStateFlow.update {
                // One update writes all four fields together, so observers never see courses from
                // this fetch next to subjects or enrollments from an earlier one. A fetch that
                // succeeds also ends an earlier offline state.
                it.copy(
                    profile = userProfile,
                    enrollments = userEnrollments,
                    enrolledCourses = userCourses,
                    subjects = userSubjects,
                    isOffline = false
                )
            }

        } catch(e: Exception) {
            log.e(e) { "Failed to fetch full user state." }
            // Rethrown so the caller decides how to react: an HttpRequestException sets isOffline
            // in both callers.
            throw e
        }
    }

    /**
     * Clears all user-related session data from the user state flow.
     *
     * This is the primary cleanup method and should be called upon user logout or when a user
     * is no longer in an authenticated state. It resets all properties to their initial,
     * empty, or neutral values to prevent stale data from being displayed.
     */
    fun clearSession() {
        // The whole state is replaced rather than copied, so isRefreshing and isOffline return to
        // whatever UserState defaults to.
        userStateFlow.value = UserState(isLoading = false)
    }

    /**
     * A helper function for consolidated error handling, checking for specific exception types.
     *
     * @param e The exception to handle.
     */
    private fun handleDataFetchError(e: Exception) {
        // This directly maps to the 'isOffline' property in the UserState.
        userStateFlow.update { state ->
            state.copy(isOffline = e is HttpRequestException)
        }
    }
}
