/*
 * Screen model behind an admin's user-detail dialog. initializeWithUser must run first: it seeds
 * one AboutUserUiState from the account and its profile, then loads the user's enrollments. Edits
 * only change local state until update sends name, avatar and role together as one
 * ProfileUpdatePayload. Enrolling adds a row and reloads the enrollments, so the list of offered
 * courses shrinks. Work runs in screenModelScope and ends with the screen model, and failures
 * surface as updateError or as snackbar messages.
 */
package com.obrinix.viewmodel

import com.diamondedge.logging.logging
import com.obrinix.model.AboutUserUiState
import com.obrinix.model.Course
import com.obrinix.model.EnrollmentDisplay
import com.obrinix.model.Role
import com.obrinix.model.UserAccountDisplayInfo
import com.obrinix.repository.AdminRepository
import com.obrinix.repository.ProfileUpdatePayload
import com.obrinix.ui.SnackbarManager
import com.obrinix.ui.formatAbsoluteDate
import com.obrinix.ui.formatLastSignIn
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Edits one user's profile (name, avatar URL, role) and enrollments for the admin.
 */
class AboutUserViewModel(
    private val adminRepository: AdminRepository,
    internal val snackbarManager: SnackbarManager
) : ScreenModel {
    private val log = logging("AboutUserViewModel")

    private val _uiState = MutableStateFlow(AboutUserUiState())
    val uiState: StateFlow<AboutUserUiState> = _uiState.asStateFlow()

    /** Fills the state from [user] and loads their enrollments. */
    fun initializeWithUser(user: UserAccountDisplayInfo, allCourses: List<Course>) {
        val profile = user.profile
        // Replaces the whole state instead of copying it, so nothing from a previously shown user
        // carries over; a missing profile yields an empty name and avatar and the STUDENT role.
        _uiState.value = AboutUserUiState(
            userId = user.authUser.id,
            currentName = profile?.name.orEmpty(),
            editableName = profile?.name.orEmpty(),
            editableAvatarUrl = profile?.avatar_url.orEmpty(),
            selectedRole = profile?.role ?: Role.STUDENT,
            email = user.authUser.email,
            lastSignInAt = user.authUser.lastSignInAt?.let { formatLastSignIn(it) },
            profileCreatedAt = profile?.created_at,
            accountCreatedAt = user.authUser.createdAt?.let { formatAbsoluteDate(it) },
            allCourses = allCourses
        )
        // Must come after the assignment above, because loadEnrollments reads userId and
        // allCourses from the current state.
        loadEnrollments()
    }

    private fun loadEnrollments() {
        // A snapshot taken before launch: the request and the course-name lookup use this userId
        // and course list, while the filter below reads allCourses from the latest state.
        val state = _uiState.value
        _uiState.update { it.copy(isLoadingEnrollments = true) }
        screenModelScope.launch {
            adminRepository.getUserEnrollments(state.userId).onSuccess { enrollments ->
                val display = enrollments.map { enrollment ->
                    val course = state.allCourses.firstOrNull { it.id == enrollment.course_id }
                    // An enrollment whose course is missing from allCourses shows its raw
                    // course_id as the name.
                    EnrollmentDisplay(enrollment, course?.courseName ?: enrollment.course_id)
                }
                // Only courses the user is not enrolled in are offered.
                val enrolledIds = enrollments.map { it.course_id }.toSet()
                // Example: with courses A, B and C and a single enrollment in B, userEnrollments
                // holds B and A and C are offered.
                _uiState.update {
                    it.copy(
                        isLoadingEnrollments = false,
                        userEnrollments = display,
                        availableCoursesForEnrollment = it.allCourses.filter { course -> course.id !in enrolledIds }
                    )
                }
            }.onFailure { e ->
                log.e(e) { "Failed to load enrollments" }
                _uiState.update { it.copy(isLoadingEnrollments = false) }
                snackbarManager.sendMessage("Couldn't load enrollments.")
            }
        }
    }

    fun startNameEditing() {
        // Starts again from the saved name, dropping any earlier unsaved edit.
        _uiState.update { it.copy(isEditingName = true, editableName = it.currentName) }
    }

    fun onNameChanged(name: String) {
        _uiState.update { it.copy(editableName = name) }
    }

    fun onAvatarUrlChanged(url: String) {
        _uiState.update { it.copy(editableAvatarUrl = url) }
    }

    fun onRoleSelected(role: Role) {
        _uiState.update { it.copy(selectedRole = role) }
    }

    /** Saves the edited name with the other fields as they are now; [onSaved] runs on success. */
    fun saveNameInline(onSaved: () -> Unit) {
        // currentName changes only after the server accepts the update, so a failed save leaves
        // the shown name as it was; avatar and role are sent as they currently stand in the edit
        // state.
        update {
            _uiState.update { it.copy(currentName = it.editableName, isEditingName = false) }
            onSaved()
        }
    }

    /** Saves name, avatar URL and role, then signals the dialog to close. */
    fun saveChanges() {
        update {
            // shouldDismiss stays set until resetDismissSignal clears it.
            _uiState.update { it.copy(currentName = it.editableName, isEditingName = false, shouldDismiss = true) }
        }
    }

    private fun update(onSuccess: () -> Unit) {
        // The payload is built from this snapshot, so edits made after the call starts are not
        // sent. A blank avatar URL is sent as null, and a failure message is cut to 100
        // characters.
        val state = _uiState.value
        _uiState.update { it.copy(isUpdating = true, updateError = null) }
        screenModelScope.launch {
            val payload = ProfileUpdatePayload(
                name = state.editableName,
                avatar_url = state.editableAvatarUrl.ifBlank { null },
                role = state.selectedRole
            )
            adminRepository.updateUserProfile(state.userId, payload).onSuccess {
                _uiState.update { it.copy(isUpdating = false) }
                onSuccess()
            }.onFailure { e ->
                _uiState.update { it.copy(isUpdating = false, updateError = "Update failed: ${e.message?.take(100)}") }
            }
        }
    }

    fun resetDismissSignal() {
        _uiState.update { it.copy(shouldDismiss = false) }
    }

    fun openEnrollCourseDialog() {
        _uiState.update { it.copy(showEnrollCourseDialog = true) }
    }

    fun closeEnrollCourseDialog() {
        _uiState.update { it.copy(showEnrollCourseDialog = false) }
    }

    fun enrollUserInCourse(courseId: String) {
        val userId = _uiState.value.userId
        // isEnrollingInCourse is cleared on both outcomes, but the enroll dialog is closed only on
        // success.
        _uiState.update { it.copy(isEnrollingInCourse = true) }
        screenModelScope.launch {
            adminRepository.addEnrollment(userId, courseId).onSuccess {
                _uiState.update { it.copy(isEnrollingInCourse = false, showEnrollCourseDialog = false) }
                snackbarManager.sendMessage("User enrolled.")
                // Reloading recomputes both the shown enrollments and the courses still offered,
                // so the course just added drops out of the enroll dialog's list.
                loadEnrollments()
            }.onFailure { e ->
                _uiState.update { it.copy(isEnrollingInCourse = false) }
                snackbarManager.sendMessage("Couldn't enroll user: ${e.message?.take(100)}")
            }
        }
    }
}
