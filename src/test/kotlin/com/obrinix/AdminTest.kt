/*
 * Tests the admin screens against the seeded data. It covers creating, linking and deleting
 * courses and subjects, paging auth users and deleting a user who has no profile. It also covers
 * editing a user's profile and enrollments through AboutUserViewModel. The admin helper signs in
 * as admin and waits until every list in the admin state is filled, so each test starts from a
 * loaded uiState. Every change is followed by eventually on uiState, because the model applies
 * changes in coroutines.
 */
package com.obrinix

import com.obrinix.model.CourseTier
import com.obrinix.model.Role
import com.obrinix.viewmodel.AboutUserViewModel
import com.obrinix.viewmodel.AdminViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class AdminTest : StandInTest() {
    /**
     * Ids of seeded rows, passed as they are to the linking and lookup calls below.
     */
    private val teacherId = "00000000-0000-4000-a000-000000000002"
    private val studentId = "00000000-0000-4000-a000-000000000003"
    private val maths = "10000000-0000-4000-a000-000000000002"

    private fun admin(): AdminViewModel {
        signIn(ADMIN, ADMIN_PASSWORD)
        return get<AdminViewModel>().also { model ->
            eventually("loaded") {
                // Waits for all six collections, so no assertion runs against a partly loaded
                // state.
                model.uiState.value.run { courses.isNotEmpty() && allSubjects.isNotEmpty() && allTeachers.isNotEmpty() && usersDisplayInfo.isNotEmpty() && courseSubjects.isNotEmpty() && subjectTeachers.isNotEmpty() }
            }
        }
    }

    @Test
    fun coursesAreCreatedLinkedAndDeleted() {
        val model = admin()
        model.createCourse("Chemistry", "Atoms", CourseTier.Advanced, "science", "")
        eventually("created") { model.uiState.value.courses.any { it.courseName == "Chemistry" } }
        val course = model.uiState.value.courses.first { it.courseName == "Chemistry" }
        assertEquals(CourseTier.Advanced, course.tier)
        // Checks the seeded enrollment count alongside the new course, which shows existing
        // enrollments are loaded too.
        assertEquals(1, model.uiState.value.enrollments.count { it.course_id == "20000000-0000-4000-a000-000000000001" }, "students of Biology Essentials")

        // Linking and unlinking are checked on the courseSubjects join list before the course
        // itself is deleted.
        model.addSubjectToCourse(course.id, maths)
        eventually("linked") { model.uiState.value.courseSubjects.any { it.courseId == course.id && it.subjectId == maths } }
        model.removeSubjectFromCourse(course.id, maths)
        eventually("unlinked") { model.uiState.value.courseSubjects.none { it.courseId == course.id } }
        model.deleteCourse(course.id)
        eventually("deleted") { model.uiState.value.courses.none { it.id == course.id } }
    }

    @Test
    fun subjectsAreCreatedDeletedAndGetTeachers() {
        val model = admin()
        // allTeachers holds two seeded users, the admin among them.
        assertEquals(setOf("Ada Admin", "Tom Teacher"), model.uiState.value.allTeachers.map { it.name }.toSet())
        model.createSubject("Physics", "Forces", "science")
        eventually("created") { model.uiState.value.allSubjects.any { it.name == "Physics" } }
        val physics = model.uiState.value.allSubjects.first { it.name == "Physics" }
        assertEquals("science", physics.icon)

        model.addTeacherToSubject(physics.id, teacherId)
        eventually("teacher linked") { model.uiState.value.subjectTeachers.any { it.subjectId == physics.id && it.teacherId == teacherId } }
        model.removeTeacherFromSubject(physics.id, teacherId)
        eventually("teacher unlinked") { model.uiState.value.subjectTeachers.none { it.subjectId == physics.id } }
        model.deleteSubject(physics.id)
        eventually("deleted") { model.uiState.value.allSubjects.none { it.id == physics.id } }
    }

    @Test
    fun usersArePagedAndOnesWithoutProfileCanBeDeleted() {
        // Three extra sign-ups before the admin loads push the users past one page. The assertions
        // below show them split as 5 on page 0 and 1 on page 1.
        runBlocking {
            val auth = get<SupabaseClient>().auth
            (1..3).forEach { n -> auth.signUpWith(Email) { email = "extra$n@obrinix.test"; password = "extra-pass-$n" } }
        }
        val model = admin()
        val firstPage = model.uiState.value.usersDisplayInfo
        assertEquals(5, firstPage.size)
        assertTrue(model.uiState.value.canLoadMoreUsers)

        model.loadNextUsersPage()
        eventually("second page") { model.uiState.value.currentUserPage == 1 && !model.uiState.value.isLoadingUsers }
        assertEquals(listOf("extra3@obrinix.test"), model.uiState.value.usersDisplayInfo.map { it.authUser.email })
        assertFalse(model.uiState.value.canLoadMoreUsers)

        val extra = model.uiState.value.usersDisplayInfo.single()
        // The extra account has no profile row, and this is the case that initiateDeleteUser is
        // run on.
        assertEquals(null, extra.profile)
        model.initiateDeleteUser(extra.authUser.id)
        eventually("deleted") { !model.uiState.value.isLoadingUsers && model.uiState.value.usersDisplayInfo.isEmpty() }

        model.loadPreviousUsersPage()
        eventually("first page") { model.uiState.value.currentUserPage == 0 && !model.uiState.value.isLoadingUsers }
        val shown = model.uiState.value.usersDisplayInfo
        // Deleting an unknown id must set usersError and leave the shown page unchanged.
        model.initiateDeleteUser("no-such-user")
        eventually("delete failed") { model.uiState.value.usersError != null }
        assertEquals(shown, model.uiState.value.usersDisplayInfo, "a failed delete keeps the list")
    }

    @Test
    fun aboutUserEditsProfileAndEnrollsInAnotherCourse() {
        val admin = admin()
        val student = admin.uiState.value.usersDisplayInfo.first { it.authUser.id == studentId }
        val model = get<AboutUserViewModel>()
        // Gets the admin's course list; courses the user is already in are left out of
        // availableCoursesForEnrollment.
        model.initializeWithUser(student, admin.uiState.value.courses)
        eventually("enrollments") { !model.uiState.value.isLoadingEnrollments && model.uiState.value.userEnrollments.isNotEmpty() }
        assertEquals(listOf("Biology Essentials"), model.uiState.value.userEnrollments.map { it.courseName })
        assertEquals(listOf("Maths Advanced"), model.uiState.value.availableCoursesForEnrollment.map { it.courseName }, "only courses the user is not in")

        model.openEnrollCourseDialog()
        // Enrolling in the other seeded course closes the dialog and leaves no course to offer.
        model.enrollUserInCourse("20000000-0000-4000-a000-000000000002")
        eventually("enrolled") { model.uiState.value.userEnrollments.size == 2 && !model.uiState.value.showEnrollCourseDialog }
        assertTrue(model.uiState.value.availableCoursesForEnrollment.isEmpty())

        model.startNameEditing()
        model.onNameChanged("Sara R.")
        // saveNameInline takes a callback; passing fetchUsersPage(0) reloads the admin list so the
        // new name appears there.
        model.saveNameInline { admin.fetchUsersPage(0) }
        eventually("an inline save refreshes the list") { admin.uiState.value.usersDisplayInfo.any { it.profile?.name == "Sara R." } }

        model.startNameEditing()
        model.onNameChanged("Sara S.")
        model.onAvatarUrlChanged("https://img.example/sara.png")
        model.onRoleSelected(Role.TEACHER)
        // saveChanges writes the name, avatar and role together and signals shouldDismiss. The
        // admin list shows the change only after an explicit fetchUsersPage(0).
        model.saveChanges()
        eventually("saved") { model.uiState.value.shouldDismiss }
        admin.fetchUsersPage(0)
        eventually("list shows the change") { admin.uiState.value.usersDisplayInfo.any { it.profile?.name == "Sara S." } }
        val profile = admin.uiState.value.usersDisplayInfo.first { it.authUser.id == studentId }.profile
        assertNotNull(profile)
        assertEquals(Role.TEACHER, profile.role)
        assertEquals("https://img.example/sara.png", profile.avatar_url)
    }
}
