package com.obrinix.model

/** An enrollment with the name of its course. */
data class EnrollmentDisplay(val enrollment: Enrollment, val courseName: String)

/**
 * The about-user dialog: the saved name (currentName) beside the edited fields, the user's
 * enrollments and the enroll dialog.
 */
data class AboutUserUiState(
    val userId: String = "",
    val currentName: String = "",
    val isEditingName: Boolean = false,
    val editableName: String = "",
    val editableAvatarUrl: String = "",
    val selectedRole: Role = Role.STUDENT,
    val email: String? = null,
    val lastSignInAt: String? = null,
    val profileCreatedAt: String? = null,
    val accountCreatedAt: String? = null,
    val isLoadingEnrollments: Boolean = false,
    val userEnrollments: List<EnrollmentDisplay> = emptyList(),
    val allCourses: List<Course> = emptyList(),
    val showEnrollCourseDialog: Boolean = false,
    val availableCoursesForEnrollment: List<Course> = emptyList(),
    val isEnrollingInCourse: Boolean = false,
    val isUpdating: Boolean = false,
    val updateError: String? = null,
    val shouldDismiss: Boolean = false
)
