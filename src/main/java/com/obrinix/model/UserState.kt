/*
 * Immutable snapshot of a user's profile, enrollments, courses and subjects, plus loading and
 * connectivity flags.
 */
package com.obrinix.model

import unnamed.Profile

/**
 * Defaults describe the start: loading, no data loaded.
 */
data class UserState(
    val profile: Profile? = null,
    val enrollments: List<Enrollment> = emptyList(),
    val enrolledCourses: List<Course> = emptyList(),
    val subjects: List<Subject> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val isDataLoaded: Boolean = false
)
