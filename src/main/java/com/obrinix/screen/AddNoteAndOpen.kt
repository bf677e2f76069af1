package com.obrinix.screen

import com.diamondedge.logging.logging
import com.obrinix.viewmodel.TopicViewModel
import io.github.melmerex.vortex.navigator.Navigator

/**
 * Adds a note through [model] and, when it returns an id, opens the note screen for it.
 */
suspend fun addNoteAndOpen(model: TopicViewModel, name: String, content: String, navigator: Navigator?) {
    logging("Breakpoint").e { "1" }
    val noteId = model.addNote(name, content)
    // A null id means no note was added, so no screen opens; a null navigator also skips opening.
    if (noteId != null) {
        logging("Breakpoint").e { "2" }
        navigator?.push(NoteScreen(noteId))
    }
}
