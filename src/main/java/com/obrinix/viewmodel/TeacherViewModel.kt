/*
 * Backs the teacher's lesson-planning form. On creation it loads the subjects linked to the
 * signed-in user, and planLesson checks the form fields and inserts one group_lessons row. The UI
 * writes the form fields, which are Compose state, directly. planLesson reads them synchronously
 * and throws before changing any state when input is bad. Once the input passes, it sets the
 * in-progress flag and clears the error and success flags, then launches the insert. That
 * coroutine sets either the success flag or the error text, and always clears the in-progress
 * flag. Both the subject load and the insert run in screenModelScope, so they are cancelled when
 * the model is disposed.
 */
package com.obrinix.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.diamondedge.logging.logging
import com.obrinix.model.Subject
import com.obrinix.model.SubjectTeacher
import com.obrinix.ui.SnackbarManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import unnamed.Profile

/**
 * The teacher tab's lesson form. Subjects are the ones this teacher is linked to; planLesson
 * stores a group_lessons row.
 */
class TeacherViewModel(
    private val supabaseClient: SupabaseClient,
    internal val snackbarManager: SnackbarManager
) : ScreenModel {
    private val log = logging("TeacherViewModel")

    /**
     * Supplies the teacher_id for planLesson, which throws while this is null.
     */
    var profile: Profile? by mutableStateOf(null)
    var subjects: List<Subject> by mutableStateOf(emptyList())
    var selectedSubject: Subject? by mutableStateOf(null)
    var lessonTitle by mutableStateOf("")
    var lessonDescription by mutableStateOf("")
    /** yyyy-MM-dd */
    var lessonDate by mutableStateOf("")
    /** HH:mm */
    var lessonTime by mutableStateOf("")
    /** Minutes, as typed. */
    var lessonDuration by mutableStateOf("")
    var googleMeetLink by mutableStateOf("")
    var planningLessonInProgress by mutableStateOf(false)
    /**
     * Only a failed insert sets this; it is reset to null each time planLesson passes its checks.
     */
    var planningLessonError: String? by mutableStateOf(null)
    var planningLessonSuccess by mutableStateOf(false)

    init {
        // Starts the subject load as soon as the model is created, so subjects fills in
        // asynchronously.
        loadSubjects()
    }

    private fun loadSubjects() {
        screenModelScope.launch {
            try {
                // With no signed-in user the load ends quietly and subjects stays empty.
                val teacherId = supabaseClient.auth.currentUserOrNull()?.id ?: return@launch
                val subjectIds = supabaseClient.from("subject_teachers")
                    .select { filter { eq("teacher_id", teacherId) } }
                    .decodeList<SubjectTeacher>()
                    .map { it.subjectId }
                // Uses two queries: the link table gives the subject ids, then the subjects with
                // those ids are fetched and sorted by name. An empty id list skips the second
                // query.
                subjects = if (subjectIds.isEmpty()) emptyList() else supabaseClient.from("subjects")
                    .select { filter { isIn("id", subjectIds) } }
                    .decodeList<Subject>()
                    .sortedBy { it.name }
            } catch (e: Exception) {
                log.e(e) { "Failed to load subjects" }
                snackbarManager.sendMessage("Couldn't load your subjects.")
            }
        }
    }

    /**
     * Checks the form and stores the lesson in the background. Throws IllegalStateException,
     * storing nothing, for input it can't use.
     */
    fun planLesson() {
        val teacherId = checkNotNull(profile?.user_id) { "User profile is missing" }
        val subject = checkNotNull(selectedSubject) { "Select a subject" }
        // Input is trimmed before ISO parsing, so " 2025-01-31 " passes, while "31/01/2025" fails
        // and is rethrown as IllegalStateException.
        val date = runCatching { LocalDate.parse(lessonDate.trim()) }
            .getOrElse { throw IllegalStateException("Date must look like 2025-01-31") }
        val time = runCatching { LocalTime.parse(lessonTime.trim()) }
            .getOrElse { throw IllegalStateException("Time must look like 14:30") }
        // Accepts only positive whole numbers: "45" gives 45, while "0", "-5" and "1.5" all throw.
        val duration = checkNotNull(lessonDuration.trim().toIntOrNull()?.takeIf { it > 0 }) {
            "Duration must be a number of minutes"
        }
        // Reads the date and time in the device's time zone and turns them into an instant, stored
        // as a UTC ISO-8601 string. For example, 2025-01-31 14:30 in UTC+2 is stored as
        // 2025-01-31T12:30:00Z.
        val lessonStart = date.atTime(time).toInstant(TimeZone.currentSystemDefault())

        planningLessonInProgress = true
        planningLessonError = null
        planningLessonSuccess = false
        screenModelScope.launch {
            try {
                supabaseClient.from("group_lessons").insert(buildJsonObject {
                    put("subject_id", subject.id)
                    put("teacher_id", teacherId)
                    put("lesson_date", lessonStart.toString())
                    put("title", lessonTitle)
                    // A blank description or link is stored as null, not as an empty string.
                    put("description", lessonDescription.ifBlank { null })
                    put("duration", duration)
                    put("link", googleMeetLink.ifBlank { null })
                })
                planningLessonSuccess = true
            } catch (e: Exception) {
                log.e(e) { "Failed to plan lesson" }
                // Keeps at most the first 100 characters of the exception message.
                planningLessonError = "Couldn't plan the lesson: ${e.message?.take(100)}"
            } finally {
                // Runs after success, failure or cancellation, so a finished insert always clears
                // the in-progress flag.
                planningLessonInProgress = false
            }
        }
    }
}
