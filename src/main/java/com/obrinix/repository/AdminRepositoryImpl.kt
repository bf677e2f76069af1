/*
 * Implements AdminRepository on top of a Supabase client, running admin reads and writes against
 * Postgrest tables and two server-side RPC functions. Every method wraps its network work in
 * runCatching, logs any thrown error in onFailure and returns the Result, so callers receive
 * failures as values instead of exceptions. Inserts ask the server to echo the new row back and
 * return the first decoded row, or null if none came back. Only getUsersWithProfiles chains calls:
 * an RPC returns a page of auth users, then one profiles query fetches their profiles, and the two
 * are merged in memory. The only state is the injected client and the logger, so each call goes to
 * the server.
 */
package com.obrinix.repository

import com.diamondedge.logging.logging
import com.obrinix.model.Course
import com.obrinix.model.CourseSubject
import com.obrinix.model.Enrollment
import com.obrinix.model.NewCourse
import com.obrinix.model.Subject
import com.obrinix.model.SubjectTeacher
import com.obrinix.model.SupabaseUser
import com.obrinix.model.Teacher
import com.obrinix.model.UserAccountDisplayInfo
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import unnamed.Profile

class AdminRepositoryImpl(private val supabaseClient: SupabaseClient) : AdminRepository {
    /**
     * Every message from this class is logged under this tag.
     */
    private val log = logging("AdminRepository")

    /**
     * Returns one entry per auth user on the requested page, in the order the RPC returned them.
     * The profile is null for any user who has no matching profiles row; the page is not dropped
     * for that.
     */
    override suspend fun getUsersWithProfiles(page: Int, pageSize: Int): Result<List<UserAccountDisplayInfo>> {
        return runCatching {
            log.i { "Fetching users page via RPC: $page, size: $pageSize" }

            // 1. Call the RPC function to get the auth users
            val authUsersList: List<SupabaseUser> = supabaseClient.postgrest.rpc(
                "get_all_users_paginated",
                buildJsonObject {
                    // The JSON keys must match the RPC function's argument names, because
                    // Postgrest passes the object's keys as named arguments.
                    put("p_page_number", page)
                    put("p_page_size_limit", pageSize)
                }
            ).decodeList<SupabaseUser>()

            log.i { "Fetched ${authUsersList.size} auth users via RPC." }

            // An empty page returns a successful empty list and skips the profiles query entirely.
            if (authUsersList.isEmpty()) {
                return@runCatching emptyList()
            }

            // 2. Fetch corresponding profiles
            val userIds: List<String> = authUsersList.map { it.id }
            // A single IN query fetches all profiles for the page, rather than making one request
            // per user.
            val profileList: List<Profile> = supabaseClient.from("profiles")
                .select(columns = Columns.ALL) {
                    filter { isIn("user_id", userIds) }
                }.decodeList<Profile>()

            log.i { "Fetched ${profileList.size} profiles for the user IDs." }
            // associateBy keeps the last profile when two profiles share a user_id. Example: auth
            // users A, B and C with profiles for only A and C give three entries, and B's entry
            // has a null profile.
            val profilesMap: Map<String?, Profile> = profileList.associateBy { it.user_id }

            // 3. Combine the data
            val combinedList: List<UserAccountDisplayInfo> = authUsersList.map { authUser ->
                UserAccountDisplayInfo(
                    authUser = authUser,
                    profile = profilesMap[authUser.id]
                )
            }

            log.i { "Combined list size: ${combinedList.size}" }
            combinedList

        }.onFailure {
            log.e(it) { "Error fetching users with profiles via RPC for page $page" }
        }
    }

    /**
     * The update applies to every profiles row whose user_id matches. If no row matches, nothing
     * changes and the Result is still a success.
     */
    override suspend fun updateUserProfile(userId: String, profileUpdate: ProfileUpdatePayload): Result<Unit> {
        return runCatching {
            log.i { "Updating profile for user $userId with data: $profileUpdate" }
            supabaseClient.from("profiles")
                .update(profileUpdate) {
                    filter { eq("user_id", userId) }
                }
            // Returning Unit makes the Result carry no value, whatever the update call returns.
            Unit
        }.onFailure {
            log.e(it) { "Error updating profile for user $userId" }
        }
    }

    override suspend fun getUserEnrollments(userId: String): Result<List<Enrollment>> {
        return runCatching {
            log.i { "Fetching enrollments for user ID: $userId" }
            // Returns only this user's enrollments, newest first by enrolled_at.
            val enrollmentList: List<Enrollment> = supabaseClient.from("enrollments")
                .select(columns = Columns.ALL) {
                    filter {
                        eq("user_id", userId)
                    }
                    order("enrolled_at", Order.DESCENDING)
                }.decodeList<Enrollment>()
            log.i { "Fetched ${enrollmentList.size} enrollments for user $userId" }
            enrollmentList
        }.onFailure {
            log.e(it) { "Error fetching enrollments for user $userId" }
        }
    }

    /**
     * A null value inside a successful Result means the insert raised no error but no row was
     * returned. That is distinct from a failure, which carries the thrown error.
     */
    override suspend fun addEnrollment(userId: String, courseId: String): Result<Enrollment?> {
        return runCatching {
            log.i { "Adding enrollment for user $userId to course $courseId" }

            // The map keys are the enrollments column names that are sent as the inserted row.
            val newEnrollmentData = mapOf("user_id" to userId, "course_id" to courseId)

            val addedEnrollment: Enrollment? = supabaseClient.from("enrollments")
                .insert(listOf(newEnrollmentData)) {
                    // select() asks the server to return the inserted row. Without it the response
                    // body has no rows to decode, and the method would always yield null.
                    select()
                }.decodeList<Enrollment>()
                .firstOrNull()

            if (addedEnrollment != null) {
                log.i { "Successfully enrolled user $userId in course $courseId" }
                addedEnrollment
            } else {
                log.w { "Enrollment for user $userId in course $courseId returned null after insert." }
                null
            }
        }.onFailure {
            log.e(it) { "Error adding enrollment for user $userId to course $courseId" }
        }
    }

    /**
     * The deletion runs inside the delete_user_as_admin RPC on the server. Success here only means
     * the RPC call raised no error.
     */
    override suspend fun deleteUserByAdmin(userId: String): Result<Unit> {
        return runCatching {
            log.i { "Attempting to delete user account via RPC: $userId" }
            supabaseClient.postgrest.rpc(
                "delete_user_as_admin",
                buildJsonObject {
                    put("target_user_id", userId)
                }
            )
            Unit
        }.onFailure {
            log.e(it) { "Error deleting user account via RPC for user $userId" }
        }
    }

    /**
     * Loads every course and sorts by courseName in memory, in descending order. For example, Art,
     * Math and Biology come back as Math, Biology, Art. String comparison is case-sensitive, so
     * uppercase names sort apart from lowercase ones.
     */
    override suspend fun getCourses(): Result<List<Course>> {
        return runCatching {
            log.i { "[Repo] Fetching all courses" }
            supabaseClient.from("courses")
                .select(columns = Columns.ALL)
                .decodeList<Course>()
                .sortedByDescending { it.courseName }
        }.onFailure { error ->
            log.e(error) { "[Repo] Error fetching courses" }
        }
    }


    /**
     * Uses the same insert-and-select pattern as addEnrollment, so a null Course means no row was
     * echoed back.
     */
    override suspend fun createNewCourse(courseData: NewCourse): Result<Course?> {
        return runCatching {
            log.i { "[Repo] Creating new course: ${courseData.name}" }
            supabaseClient.from("courses")
                .insert(listOf(courseData)) { select() }
                .decodeList<Course>()
                .firstOrNull()
        }.onFailure { error ->
            log.e(error) { "[Repo] Error creating course" }
        }
    }

    override suspend fun deleteCourseById(courseId: String): Result<Unit> {
        return runCatching {
            log.i { "[Repo] Deleting course: $courseId" }
            // This deletes by id only. An id that matches no row deletes nothing and still
            // succeeds.
            supabaseClient.from("courses").delete { filter { eq("id", courseId) } }
            Unit
        }.onFailure { error ->
            log.e(error) { "[Repo] Error deleting course $courseId" }
        }
    }


    // --- Subjects ---

    override suspend fun getSubjects(): Result<List<Subject>> {
        // Subjects are sorted by name in ascending order, unlike courses, which are sorted in
        // descending order.
        return runCatching {
            log.i { "[Repo] Fetching all subjects" }
            supabaseClient.from("subjects")
                .select(columns = Columns.ALL)
                .decodeList<Subject>()
                .sortedBy { it.name }
        }.onFailure { error ->
            log.e(error) { "[Repo] Error fetching subjects" }
        }
    }

    /**
     * The three arguments are inserted as-is as the name, description and icon columns.
     */
    override suspend fun createNewSubject(name: String, description: String, icon: String): Result<Subject?> {
        return runCatching {
            log.i { "Creating new subject: $name" }
            val newSubjectData = mapOf("name" to name, "description" to description, "icon" to icon)
            supabaseClient.from("subjects")
                .insert(listOf(newSubjectData)) { select() }
                .decodeList<Subject>()
                .firstOrNull()
        }.onFailure { error ->
            log.e(error) { "[Repo] Error creating subject" }
        }
    }

    override suspend fun deleteSubjectById(subjectId: String): Result<Unit> {
        return runCatching {
            log.i { "[Repo] Deleting subject: $subjectId" }
            // Deletes the subjects row with this id only; any rows in linking tables are not
            // touched by this call.
            supabaseClient.from("subjects").delete { filter { eq("id", subjectId) } }
            Unit
        }.onFailure { error ->
            log.e(error) { "[Repo] Error deleting subject $subjectId" }
        }
    }

    // --- Course <-> Subject Linking ---

    override suspend fun getCourseSubjects(): Result<List<CourseSubject>> {
        // Returns every course-subject link unsorted and unfiltered. Callers match them against
        // courses and subjects by id.
        return runCatching {
            log.i { "[Repo] Fetching all course-subject links" }
            supabaseClient.from("course_subjects")
                .select(columns = Columns.ALL)
                .decodeList<CourseSubject>()
        }.onFailure { error ->
            log.e(error) { "[Repo] Error fetching course-subjects" }
        }
    }

    /**
     * Inserts one link row and returns it, or null if the server echoed nothing back.
     */
    override suspend fun addSubjectToCourse(courseId: String, subjectId: String): Result<CourseSubject?> {
        return runCatching {
            log.i { "[Repo] Adding subject $subjectId to course $courseId" }
            val newCourseSubjectData = mapOf("course_id" to courseId, "subject_id" to subjectId)
            supabaseClient.from("course_subjects")
                .insert(listOf(newCourseSubjectData)) { select() }
                .decodeList<CourseSubject>()
                .firstOrNull()
        }.onFailure { error ->
            log.e(error) { "[Repo] Error adding subject to course" }
        }
    }

    override suspend fun removeSubjectFromCourse(courseId: String, subjectId: String): Result<Unit> {
        return runCatching {
            log.i { "[Repo] Removing subject $subjectId from course $courseId" }
            supabaseClient.from("course_subjects").delete {
                filter {
                    // Both conditions must hold, so only the link for this exact course and
                    // subject pair is removed. The subject's links to other courses stay in place.
                    and {
                        eq("course_id", courseId)
                        eq("subject_id", subjectId)
                    }
                }
            }
            Unit
        }.onFailure { error ->
            log.e(error) { "[Repo] Error removing subject from course" }
        }
    }

    // --- Subject <-> Teacher Linking ---

    override suspend fun getSubjectTeachers(): Result<List<SubjectTeacher>> {
        return runCatching {
            log.i { "[Repo] Fetching all subject-teacher links" }
            supabaseClient.from("subject_teachers")
                .select(columns = Columns.ALL)
                .decodeList<SubjectTeacher>()
        }.onFailure { error ->
            log.e(error) { "[Repo] Error fetching subject-teachers" }
        }
    }

    /**
     * Uses the same insert-and-select pattern as the other link and create methods.
     */
    override suspend fun addTeacherToSubject(subjectId: String, teacherId: String): Result<SubjectTeacher?> {
        return runCatching {
            log.i { "[Repo] Adding teacher $teacherId to subject $subjectId" }
            val newSubjectTeacherData = mapOf("subject_id" to subjectId, "teacher_id" to teacherId)
            supabaseClient.from("subject_teachers")
                .insert(listOf(newSubjectTeacherData)) { select() }
                .decodeList<SubjectTeacher>()
                .firstOrNull()
        }.onFailure { error ->
            log.e(error) { "[Repo] Error adding teacher to subject" }
        }
    }

    override suspend fun removeTeacherFromSubject(subjectId: String, teacherId: String): Result<Unit> {
        return runCatching {
            log.i { "[Repo] Removing teacher $teacherId from subject $subjectId" }
            supabaseClient.from("subject_teachers").delete {
                filter {
                    // Matches on both ids, so only this subject-teacher pair is removed.
                    and {
                        eq("subject_id", subjectId)
                        eq("teacher_id", teacherId)
                    }
                }
            }
            Unit
        }.onFailure { error ->
            log.e(error) { "[Repo] Error removing teacher from subject" }
        }
    }
    /**
     * Returns the enrollments of all users, newest first, with no paging.
     */
    override suspend fun getAllEnrollments(): Result<List<Enrollment>> {
        return runCatching {
            log.i { "[Repo] Fetching all enrollments" }
            supabaseClient.from("enrollments")
                .select(columns = Columns.ALL) {
                    order("enrolled_at", Order.DESCENDING)
                }
                .decodeList<Enrollment>()
        }.onFailure { error ->
            log.e(error) { "[Repo] Error fetching all enrollments" }
        }
    }

    /**
     * Returns only the user_id and name columns, so decoding into Teacher relies on just those two
     * fields.
     */
    override suspend fun getAllTeachers(): Result<List<Teacher>> {
        return runCatching {
            log.i { "[Repo] Fetching all teachers/admins profiles" }
            supabaseClient.from("profiles")
                .select(columns = Columns.list("user_id", "name")) {
                    filter {
                        // A profile qualifies if its role is either teacher or admin, so admins
                        // are returned alongside teachers.
                        or {
                            eq("role", "teacher")
                            eq("role", "admin")
                        }
                    }
                }
                .decodeList<Teacher>()
        }.onFailure { error ->
            log.e(error) { "[Repo] Error fetching all teachers" }
        }
    }
}
