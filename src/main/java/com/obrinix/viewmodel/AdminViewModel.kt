package com.obrinix.viewmodel

import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import com.obrinix.model.AdminUiState
import com.obrinix.model.CourseTier
import com.obrinix.model.NewCourse
import com.obrinix.repository.AdminRepository
import com.obrinix.ui.SnackbarManager
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Administrative ViewModel managing state for courses, subjects, enrollments,
 * teachers, and user management.
 *
 * Injected dependencies include:
 * - [supabaseClient]: Supabase client instance.
 * - [snackbarManager]: To send user feedback messages.
 * - [adminRepository]: To handle database operations.
 *
 * Holds UI state provided by [uiState].
 */
class AdminViewModel(
    private val supabaseClient: SupabaseClient,
    internal val snackbarManager: SnackbarManager,
    private val adminRepository: AdminRepository
) : ScreenModel {

    // Initialize logger for this ViewModel
    val log: KmLog = logging("AdminViewModel")

    // MutableStateFlow holding the overall UI state for administrative views
    private val _uiState = MutableStateFlow(AdminUiState())

    // Public read-only StateFlow exposing the administrative UI state
    val uiState: StateFlow<AdminUiState> = _uiState.asStateFlow()

    // Constant defining the number of users fetched per page for pagination
    private val userPageSize = 5

    // --- Lifecycle ---
    init {
        // The fetches below start during construction, so uiState begins loading as soon as the
        // ViewModel is created.
        log.i { "Initializing AdminViewModel" }
        // Perform initial data fetches
        fetchCourses()
        // These calls each launch their own coroutine and return immediately, so the fetches run
        // concurrently and their results arrive in no fixed order.
        fetchSubjects()
        fetchCourseSubjects()
        fetchSubjectTeachers()
        fetchEnrollments()
        fetchAllTeachers()
        // Fetch the first page of users on initialization
        fetchUsersPage(0)
    }

    // --- Course CRUD ---

    /** Fetches all courses from the repository. Updates [uiState]. */
    fun fetchCourses() {
        // Set loading state and reset error before starting
        _uiState.update { it.copy(isLoadingCourses = true, coursesError = null) }
        // The loading flag is set before the coroutine starts, so the UI sees it at once, even if
        // the result comes back later.
        screenModelScope.launch {
            val result = adminRepository.getCourses()
            result.onSuccess { courses ->
                _uiState.update {
                    // update reapplies copy to the latest state. Fetches that finish in any order
                    // each write only their own fields and don't overwrite one another.
                    it.copy(
                        courses = courses,
                        isLoadingCourses = false
                    )
                }
            }.onFailure { e ->
                log.e(e) { "Failed to load courses." }
                // The user sees a fixed message; the exception itself is only logged.
                val errorMsg = "Failed to load courses."
                _uiState.update {
                    it.copy(
                        isLoadingCourses = false,
                        coursesError = errorMsg
                    )
                }
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    /** Adds a new course using the repository and refreshes the course list. */
    fun createCourse(name: String, description: String, tier: CourseTier, icon: String, coverImage: String) {
        screenModelScope.launch {
            val newCourse = NewCourse(
                name = name,
                description = description,
                tier = tier,
                icon = icon,
                coverImage = coverImage,
            )
            val result = adminRepository.createNewCourse(newCourse)
            result.onSuccess {
                // The lambda runs only when info logging is on, so the interpolated message is not
                // built otherwise.
                log.i { "Course '$name' created, refreshing list." }
                // Fetch the updated list - handles its own errors
                fetchCourses()
                // fetchCourses only launches the reload, so this message is sent before the
                // refreshed list arrives.
                snackbarManager.sendMessage("Course '$name' created.")
            }.onFailure { e ->
                log.e(e) { "VM: Error creating course" }
                // take(50) keeps at most 50 characters. When the exception has no message, the
                // safe call yields null and the template prints the text "null".
                val errorMsg = "Error creating course: ${e.message?.take(50)}"
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    /** Deletes a course using the repository and refreshes the course list. */
    fun deleteCourse(courseId: String) {
        screenModelScope.launch {
            val result = adminRepository.deleteCourseById(courseId)
            result.onSuccess {
                log.i { "Course $courseId deleted, refreshing list." }
                // Fetch the updated list - handles its own errors
                fetchCourses()
                snackbarManager.sendMessage("Course deleted")
            }.onFailure { e ->
                log.e(e) { "VM: Error deleting course $courseId" }
                // The "..." is appended whether or not the message was actually shortened, and a
                // null message shows as "null...".
                val errorMsg = "Couldn't delete course: ${e.message?.take(100)}..."
                // This coursesError stays until the next fetchCourses, which clears it when it
                // starts.
                _uiState.update { it.copy(coursesError = errorMsg) }
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    // --- Subject CRUD ---

    /** Fetches all subjects from the repository. Updates [uiState]. */
    fun fetchSubjects() {
        _uiState.update { it.copy(isLoadingSubjects = true, subjectsError = null) }
        screenModelScope.launch {
            val result = adminRepository.getSubjects()
            result.onSuccess { subjects ->
                _uiState.update {
                    it.copy(
                        allSubjects = subjects,
                        isLoadingSubjects = false
                    )
                }
            }.onFailure { e ->
                log.e(e) { "Failed to load subjects." }
                val errorMsg = "Failed to load subjects."
                _uiState.update {
                    it.copy(
                        isLoadingSubjects = false,
                        subjectsError = errorMsg
                    )
                }
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    /** Adds a new subject using the repository and refreshes the subject list. */
    fun createSubject(name: String, description: String, icon: String) {
        screenModelScope.launch {
            // Only the fields passed here are sent; the subject list is reloaded afterwards by
            // fetchSubjects.
            val result = adminRepository.createNewSubject(name, description, icon)
            result.onSuccess {
                log.i { "Subject '$name' created, refreshing list." }
                fetchSubjects() // Refresh handles its own loading state
                snackbarManager.sendMessage("Subject '$name' created.")
            }.onFailure { e ->
                log.e(e) { "VM: Error creating subject" }
                val errorMsg = "Error creating subject: ${e.message?.take(50)}"
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    /** Deletes a subject using the repository and refreshes subject and link lists. */
    fun deleteSubject(subjectId: String) {
        screenModelScope.launch {
            val result = adminRepository.deleteSubjectById(subjectId)
            result.onSuccess {
                log.i { "Subject $subjectId deleted, refreshing lists." }
                fetchSubjects() // Refresh handles its own loading state
                // Course-subject links are reloaded together with subjects. Subject-teacher links
                // are not refreshed here.
                fetchCourseSubjects()
                snackbarManager.sendMessage("Subject deleted.")
            }.onFailure { e ->
                log.e(e) { "VM: Error deleting subject $subjectId" }
                val errorMsg = "Error deleting subject: ${e.message?.take(50)}"
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    // --- Course-Subject Link Management ---

    /** Fetches all course-subject links. Updates [uiState]. */
    fun fetchCourseSubjects() {
        // Link, enrollment and teacher fetches have no loading or error fields. On failure the
        // previous list stays in uiState and only a snackbar is shown.
        screenModelScope.launch {
            val result = adminRepository.getCourseSubjects()
            result.onSuccess { links ->
                _uiState.update { it.copy(courseSubjects = links) }
            }.onFailure { e ->
                log.e(e) { "Error fetching course-subject links" }
                snackbarManager.sendMessage("Error fetching course-subject links.")
            }
        }
    }

    /** Adds a link between a course and subject. Refreshes links list. */
    fun addSubjectToCourse(courseId: String, subjectId: String) {
        screenModelScope.launch {
            val result = adminRepository.addSubjectToCourse(courseId, subjectId)
            result.onSuccess {
                log.i { "Subject $subjectId added to course $courseId, refreshing." }
                // Adding a link shows no snackbar on success, unlike removeSubjectFromCourse.
                fetchCourseSubjects() // Refresh links
            }.onFailure { e ->
                log.e(e) { "VM: Error adding subject to course" }
                val errorMsg = "Error: ${e.message?.take(50)}"
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    /** Removes a link between a course and subject. Refreshes links list. */
    fun removeSubjectFromCourse(courseId: String, subjectId: String) {
        screenModelScope.launch {
            val result = adminRepository.removeSubjectFromCourse(courseId, subjectId)
            result.onSuccess {
                log.i { "Subject $subjectId removed from course $courseId, refreshing." }
                fetchCourseSubjects() // Refresh links
                snackbarManager.sendMessage("Subject removed from course.")
            }.onFailure { e ->
                log.e(e) { "VM: Error removing subject from course" }
                val errorMsg = "Error: ${e.message?.take(50)}"
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    /** Fetches all subject-teacher links. Updates [uiState]. */
    fun fetchSubjectTeachers() {
        screenModelScope.launch {
            val result = adminRepository.getSubjectTeachers()
            result.onSuccess { links ->
                _uiState.update { it.copy(subjectTeachers = links) }
            }.onFailure { e ->
                log.e(e) { "Error fetching subject-teacher links" }
                snackbarManager.sendMessage("Error fetching subject-teacher links.")
            }
        }
    }

    /** Adds a link between a subject and teacher. Refreshes links list. */
    fun addTeacherToSubject(subjectId: String, teacherId: String) {
        screenModelScope.launch {
            val result = adminRepository.addTeacherToSubject(subjectId, teacherId)
            result.onSuccess {
                log.i { "Teacher $teacherId added to subject $subjectId, refreshing." }
                fetchSubjectTeachers() // Refresh links
            }.onFailure { e ->
                log.e(e) { "VM: Error adding teacher to subject" }
                val errorMsg = "Error: ${e.message?.take(50)}"
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    /** Removes a link between a subject and teacher. Refreshes links list. */
    fun removeTeacherFromSubject(subjectId: String, teacherId: String) {
        screenModelScope.launch {
            val result = adminRepository.removeTeacherFromSubject(subjectId, teacherId)
            result.onSuccess {
                log.i { "Teacher $teacherId removed from subject $subjectId, refreshing." }
                fetchSubjectTeachers() // Refresh links
            }.onFailure { e ->
                log.e(e) { "VM: Error removing teacher from subject" }
                // On failure the link list is not reloaded, so uiState keeps the links from the
                // last successful fetch.
                val errorMsg = "Error: ${e.message?.take(50)}"
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

    // --- Enrollment & User Management ---

    /** Fetches all enrollments. Updates [uiState]. */
    fun fetchEnrollments() {
        screenModelScope.launch {
            val result = adminRepository.getAllEnrollments()
            result.onSuccess { enrollmentList ->
                _uiState.update { it.copy(enrollments = enrollmentList) }
            }.onFailure { e ->
                log.e(e) { "Error fetching all enrollments" }
                snackbarManager.sendMessage("Error fetching enrollments.")
            }
        }
    }

    /** Fetches all teachers. Updates [uiState]. */
    fun fetchAllTeachers() {
        screenModelScope.launch {
            val result = adminRepository.getAllTeachers()
            result.onSuccess { teacherList ->
                _uiState.update { it.copy(allTeachers = teacherList) }
            }.onFailure { e ->
                log.e(e) { "Error fetching all teachers" }
                snackbarManager.sendMessage("Error fetching teachers.")
            }
        }
    }

    /**
     * Initiates the deletion of a user via the repository and refreshes
     * the current user page on success.
     */
    fun initiateDeleteUser(userId: String) {
        log.i { "Initiating delete user: $userId" }
        screenModelScope.launch {
            val result = adminRepository.deleteUserByAdmin(userId)
            result.onSuccess {
                log.i { "User $userId successfully deleted via RPC." }
                snackbarManager.sendMessage("User deleted successfully.")
                // Refresh the current page of users
                fetchUsersPage(_uiState.value.currentUserPage) // Handles its own state
            }.onFailure { e ->
                // Unlike the snackbar text below, the log keeps the full exception message.
                log.e(e) { "Error deleting user $userId: ${e.message}" }
                val errorMsg = "Error deleting user: ${e.message?.take(100)}"
                // usersError set below stays until the next fetchUsersPage, which resets it to
                // null before loading.
                snackbarManager.sendMessage(errorMsg)
                // Update specific user error state
                _uiState.update { it.copy(usersError = "Failed to delete user $userId.") }
            }
        }
    }

    /** Fetches the next page of users if more are available and not already loading. */
    fun loadNextUsersPage() {
        // uiState is read once, so both the paging flag and the loading flag come from the same
        // snapshot.
        val currentState = uiState.value
        // Check if loading more is allowed and not already loading
        if (currentState.canLoadMoreUsers && !currentState.isLoadingUsers) {
            // Pages are zero-based; init loads page 0. Both the paging flag and the loading flag
            // come from one snapshot read at call time.
            fetchUsersPage(currentState.currentUserPage + 1)
        }
    }

    /** Fetches the previous page of users if not on the first page and not already loading. */
    fun loadPreviousUsersPage() {
        val currentState = uiState.value
        // Check if not on first page and not already loading
        if (currentState.currentUserPage > 0 && !currentState.isLoadingUsers) {
            // currentUserPage > 0 keeps the requested page from ever going below 0.
            fetchUsersPage(currentState.currentUserPage - 1)
        }
    }

    /**
     * Fetches a specific page of users (with profiles).
     * Updates [uiState].
     */
    fun fetchUsersPage(page: Int) {
        // Skip if this page is already being loaded
        if (_uiState.value.isLoadingUsers && page == _uiState.value.currentUserPage) {
            return
        }

        // currentUserPage is not changed here; it is set only when a fetch succeeds. While a load
        // is running it still holds the page last shown, and a failed fetch leaves both that
        // number and the current list in place.
        _uiState.update { it.copy(isLoadingUsers = true, usersError = null) }
        log.i { "Fetching users page: $page" }
        screenModelScope.launch {
            // page and userPageSize are passed unchanged; how they map to rows is left to the
            // repository.
            val result = adminRepository.getUsersWithProfiles(page, userPageSize)
            result.onSuccess { usersWithProfiles ->
                _uiState.update {
                    // With a page size of 5, a page of 5 rows sets canLoadMoreUsers to true and a
                    // page of 3 sets it to false. If the total is an exact multiple, for example
                    // 10 users, the call for page 2 returns 0 rows, replaces the list with an
                    // empty one and only then turns paging off.
                    it.copy(
                        usersDisplayInfo = usersWithProfiles,
                        isLoadingUsers = false,
                        currentUserPage = page,
                        canLoadMoreUsers = usersWithProfiles.size == userPageSize, // Check if more pages exist
                    )
                }
                log.i { "Fetched ${usersWithProfiles.size} users. Can load more: ${_uiState.value.canLoadMoreUsers}" }
            }.onFailure { e ->
                log.e(e) { "Failed to fetch users for page $page" }
                // take(100) keeps at most 100 characters of the exception message, so a long error
                // does not flood the snackbar.
                val errorMsg = "Error fetching users: ${e.message?.take(100)}"
                _uiState.update {
                    // Setting canLoadMoreUsers to false on failure blocks loadNextUsersPage until
                    // a later fetch succeeds. loadPreviousUsersPage still works while
                    // currentUserPage > 0.
                    it.copy(
                        isLoadingUsers = false,
                        usersError = errorMsg,
                        // Don't clear existing users, allow retry on error
                        canLoadMoreUsers = false, // Assume no more pages on error
                    )
                }
                snackbarManager.sendMessage(errorMsg)
            }
        }
    }

}
