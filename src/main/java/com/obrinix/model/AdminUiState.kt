package com.obrinix.model

/**
 * Everything the admin tab shows; users are paged, the rest is loaded whole.
 */
data class AdminUiState(
    val courses: List<Course> = emptyList(),
    val isLoadingCourses: Boolean = false,
    val coursesError: String? = null,
    val allSubjects: List<Subject> = emptyList(),
    val isLoadingSubjects: Boolean = false,
    val subjectsError: String? = null,
    val courseSubjects: List<CourseSubject> = emptyList(),
    val subjectTeachers: List<SubjectTeacher> = emptyList(),
    val enrollments: List<Enrollment> = emptyList(),
    val allTeachers: List<Teacher> = emptyList(),
    val usersDisplayInfo: List<UserAccountDisplayInfo> = emptyList(),
    val isLoadingUsers: Boolean = false,
    val usersError: String? = null,
    val currentUserPage: Int = 0,
    val canLoadMoreUsers: Boolean = true
)
