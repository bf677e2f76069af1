/*
 * Contract for the admin screens' data access, plus the payload used for profile edits. Every call
 * suspends and returns a Result, so failures arrive as values for onSuccess and onFailure rather
 * than as thrown exceptions. The create and add calls give back a nullable row.
 */
package com.obrinix.repository

import com.obrinix.model.Course
import com.obrinix.model.CourseSubject
import com.obrinix.model.Enrollment
import com.obrinix.model.NewCourse
import com.obrinix.model.Role
import com.obrinix.model.Subject
import com.obrinix.model.SubjectTeacher
import com.obrinix.model.Teacher
import com.obrinix.model.UserAccountDisplayInfo
import kotlinx.serialization.Serializable

/**
 * The admin's reads and writes of users, courses, subjects and their links.
 */
interface AdminRepository {
    /**
     * Fetches one slice of accounts with their profiles; AdminUiState keeps the current page and
     * whether more pages can be loaded.
     */
    suspend fun getUsersWithProfiles(page: Int, pageSize: Int): Result<List<UserAccountDisplayInfo>>
    /**
     * Sends all three columns of ProfileUpdatePayload at once, so a caller that changes one field
     * must pass the current values of the others; AboutUserViewModel builds the payload from its
     * full edit state.
     */
    suspend fun updateUserProfile(userId: String, profileUpdate: ProfileUpdatePayload): Result<Unit>
    suspend fun getUserEnrollments(userId: String): Result<List<Enrollment>>
    suspend fun addEnrollment(userId: String, courseId: String): Result<Enrollment?>
    suspend fun deleteUserByAdmin(userId: String): Result<Unit>
    suspend fun getCourses(): Result<List<Course>>
    suspend fun createNewCourse(courseData: NewCourse): Result<Course?>
    suspend fun deleteCourseById(courseId: String): Result<Unit>
    suspend fun getSubjects(): Result<List<Subject>>
    suspend fun createNewSubject(name: String, description: String, icon: String): Result<Subject?>
    suspend fun deleteSubjectById(subjectId: String): Result<Unit>
    suspend fun getCourseSubjects(): Result<List<CourseSubject>>
    /**
     * Link calls take both ids; the matching remove calls identify the link by the same pair.
     */
    suspend fun addSubjectToCourse(courseId: String, subjectId: String): Result<CourseSubject?>
    suspend fun removeSubjectFromCourse(courseId: String, subjectId: String): Result<Unit>
    suspend fun getSubjectTeachers(): Result<List<SubjectTeacher>>
    suspend fun addTeacherToSubject(subjectId: String, teacherId: String): Result<SubjectTeacher?>
    suspend fun removeTeacherFromSubject(subjectId: String, teacherId: String): Result<Unit>
    suspend fun getAllEnrollments(): Result<List<Enrollment>>
    suspend fun getAllTeachers(): Result<List<Teacher>>
}

/** The profile columns an admin may change. */
@Serializable
data class ProfileUpdatePayload(
    val name: String,
    val avatar_url: String?,
    val role: Role
)
