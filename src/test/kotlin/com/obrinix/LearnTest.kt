/*
 * Tests the learning screens against the seeded backend: the learn tab's subjects and modules, a
 * topic's materials, an unknown topic, a teacher adding a note, and note editing. Each test signs
 * in through signedIn, which also loads the session's user data, and then fetches a view model
 * from Koin. Topic and note models take their id as a Koin parameter. Models load asynchronously,
 * so every check on their state first waits with eventually, polling until the loaded values
 * appear.
 */
package com.obrinix

import com.obrinix.domain.UserSessionManager
import com.obrinix.model.NoteEditMode
import com.obrinix.model.TopicMaterialItem
import com.obrinix.repository.NotesRepository
import com.obrinix.repository.TopicRepository
import com.obrinix.viewmodel.LearnViewModel
import com.obrinix.viewmodel.NoteViewModel
import com.obrinix.viewmodel.TopicViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LearnTest : StandInTest() {
    /**
     * Ids of seeded rows the tests look up; they must match the ids in the seed file that
     * StandInTest loads.
     */
    private val cells = "40000000-0000-4000-a000-000000000001"
    private val membranes = "40000000-0000-4000-a000-000000000002"
    private val note = "50000000-0000-4000-a000-000000000001"
    private val biology = "10000000-0000-4000-a000-000000000001"

    /**
     * Signing in alone does not load the user data; awaiting loadInitialUserData here puts it in
     * place before the test fetches any model.
     */
    private fun signedIn(email: String, password: String) {
        signIn(email, password)
        runBlocking { get<UserSessionManager>().loadInitialUserData() }
    }

    @Test
    fun learnTabShowsTheEnrolledSubjectsModulesAndRemembersThePage() {
        signedIn(STUDENT, STUDENT_PASSWORD)
        val model = get<LearnViewModel>()
        // Waits for both lists because they may arrive separately, and asserting after only one of
        // them could fail.
        eventually("modules") { model.uiState.value.modules.isNotEmpty() && model.uiState.value.subjects.isNotEmpty() }
        val state = model.uiState.value
        assertEquals(listOf("Biology"), state.subjects.map { it.name })
        assertEquals(biology, state.selectedSubjectId)
        val cellBiology = state.modules.first { it.name == "Cell Biology" }
        assertEquals(listOf("Cells", "Membranes"), cellBiology.topics.map { it.name }, "topics in their order")

        // Records page 2 for Biology, then selects another subject id and comes back; the model
        // must still return 2, so the page is kept per subject and not reset when the selection
        // changes.
        model.onPagerScrolled(biology, 2)
        model.selectSubject("10000000-0000-4000-a000-000000000002")
        model.selectSubject(biology)
        assertEquals(2, model.getInitialPageForSubject(biology))

        // While the backend is running, a refresh must finish (isRefreshing false) and leave
        // isOffline false.
        model.refreshHomeData()
        eventually("refreshed") { !model.uiState.value.isRefreshing }
        assertFalse(model.uiState.value.isOffline)
    }

    @Test
    fun topicScreenListsMaterialsInOrderAndDropsLinksWithoutRow() {
        signedIn(STUDENT, STUDENT_PASSWORD)
        val model = get<TopicViewModel>(cells)
        eventually("loaded") { model.topicDetails.value != null && !model.isLoading.value }
        assertEquals("Cells", model.topicDetails.value!!.topic.name)
        assertEquals("Cell Biology", model.topicDetails.value!!.module.name)
        val materials = model.materials.value
        assertEquals(3, materials.size, "the link to a missing note is dropped")
        assertTrue(materials[0] is TopicMaterialItem.Video && materials[1] is TopicMaterialItem.Notes && materials[2] is TopicMaterialItem.Quiz)
        // The notes item in the middle carries the seeded note's id.
        assertEquals(note, materials[1].id)
        assertFalse(model.amTeacher())

        // Membranes has no materials in the seed; the repository returns an empty list for it
        // rather than failing.
        assertTrue(runBlocking { get<TopicRepository>().getMaterialsForTopic(membranes) }.isEmpty())
    }

    @Test
    fun unknownTopicReportsAnError() {
        signedIn(STUDENT, STUDENT_PASSWORD)
        // Collection starts before the model exists, because snackbarMessages only sees messages
        // sent after it subscribes, and the load error could otherwise be missed.
        val messages = snackbarMessages()
        val model = get<TopicViewModel>("no-such-topic")
        eventually("error") { messages.any { it.startsWith("Couldn't load topic") } }
        assertNull(model.topicDetails.value)
    }

    @Test
    fun teacherAddsANoteThatOpensAndIsListed() {
        signedIn(TEACHER, TEACHER_PASSWORD)
        val topic = get<TopicViewModel>(membranes)
        eventually("loaded") { !topic.isLoading.value }
        assertTrue(topic.amTeacher())
        // addNote returns the new note's id, or null; the !! makes a null fail the test here. The
        // topic's material list then picks up the new note.
        val noteId = runBlocking { topic.addNote("Membrane notes", "# Lipids\nTwo layers.") }!!
        eventually("listed") { topic.materials.value.any { it.id == noteId } }

        val note = get<NoteViewModel>(noteId)
        eventually("note loaded") { note.uiState.value.noteDetails != null }
        assertEquals("# Lipids\nTwo layers.", note.uiState.value.noteDetails!!.note.content)
    }

    @Test
    fun noteEditModesAndSaveShowTheSavedText() {
        signedIn(TEACHER, TEACHER_PASSWORD)
        val model = get<NoteViewModel>(note)
        eventually("loaded") { !model.uiState.value.isLoading && model.uiState.value.noteDetails != null }
        // The seeded note holds a fenced card_warning block, so this checks the content arrives as
        // raw source text.
        assertTrue("```card_warning" in model.uiState.value.noteDetails!!.note.content)
        assertEquals("Cell Biology", model.uiState.value.noteDetails!!.module.name)

        // enterEditMode starts in EditingSource, and each togglePreview flips between
        // EditingSource and EditingPreview.
        model.enterEditMode()
        assertEquals(NoteEditMode.EditingSource, model.uiState.value.editMode)
        model.togglePreview()
        assertEquals(NoteEditMode.EditingPreview, model.uiState.value.editMode)
        model.togglePreview()
        assertEquals(NoteEditMode.EditingSource, model.uiState.value.editMode)

        model.onNameChange("Cells, revised")
        model.onContentChange("New text")
        // saveNote works in the background, so the wait checks for the Viewing mode and the new
        // content together.
        model.saveNote()
        eventually("saved") { model.uiState.value.editMode == NoteEditMode.Viewing && model.uiState.value.noteDetails?.note?.content == "New text" }
        assertEquals("Cells, revised", model.uiState.value.noteDetails!!.note.name)
    }

    @Test
    fun studentIsNoTeacherAndAnOrphanedNoteFails() {
        signedIn(STUDENT, STUDENT_PASSWORD)
        assertFalse(get<NoteViewModel>(note).amTeacher())
        // For this id, getNoteDetails throws IllegalStateException instead of returning a result.
        assertFailsWith<IllegalStateException> { runBlocking { get<NotesRepository>().getNoteDetails("orphaned-note") } }
    }
}
