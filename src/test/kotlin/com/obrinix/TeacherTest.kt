/*
 * Tests lesson planning by a teacher. teacherForm signs the teacher in, loads the user data, gives
 * the model the profile from the shared user state and fills every form field. One test checks the
 * row the model writes to group_lessons; the other checks that bad input throws and stores
 * nothing. lessons() reads the table directly, without a filter.
 */
package com.obrinix

import com.obrinix.domain.UserSessionManager
import com.obrinix.model.GroupLesson
import com.obrinix.model.UserState
import com.obrinix.ui.formatDate
import com.obrinix.viewmodel.TeacherViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TeacherTest : StandInTest() {
    /**
     * Reads every lesson with no filter, so single() and isEmpty() hold only while the seed has no
     * lessons.
     */
    private fun lessons(): List<GroupLesson> = runBlocking { get<SupabaseClient>().from("group_lessons").select().decodeList() }

    private fun teacherForm(): TeacherViewModel {
        signIn(TEACHER, TEACHER_PASSWORD)
        runBlocking { get<UserSessionManager>().loadInitialUserData() }
        return get<TeacherViewModel>().apply {
            // The profile is copied from the shared user state by hand; the model is given it
            // directly rather than reading it itself.
            profile = get<MutableStateFlow<UserState>>().value.profile
            eventually("subjects") { subjects.isNotEmpty() }
            // The teacher is seeded with exactly one subject, which single() requires.
            selectedSubject = subjects.single()
            lessonTitle = "Cells revision"
            lessonDescription = "Before the exam"
            // formatDate turns the epoch milliseconds into the date text the form expects, which
            // the test then checks.
            lessonDate = 1767225600000L.formatDate()
            lessonTime = "14:30"
            lessonDuration = "45"
            googleMeetLink = "https://meet.example/abc"
        }
    }

    @Test
    fun teacherPlansALessonForTheirSubject() {
        val model = teacherForm()
        assertEquals("Biology", model.selectedSubject!!.name)
        assertEquals("2026-01-01", model.lessonDate)
        model.planLesson()
        eventually("planned") { model.planningLessonSuccess }
        val lesson = lessons().single()
        assertEquals(model.selectedSubject!!.id, lesson.subject_id)
        assertEquals(45, lesson.duration)
        assertEquals("Cells revision", lesson.title)
        assertEquals("https://meet.example/abc", lesson.link)
    }

    @Test
    fun planLessonRefusesInputItCantUse() {
        val model = teacherForm()
        model.lessonDuration = "an hour"
        // An unparseable duration or time makes planLesson throw IllegalStateException at once,
        // before any lesson is stored.
        assertFailsWith<IllegalStateException> { model.planLesson() }
        model.lessonDuration = "45"
        model.lessonTime = "half past two"
        assertFailsWith<IllegalStateException> { model.planLesson() }
        assertTrue(lessons().isEmpty())
    }
}
