/*
 * Immutable state whose defaults mean still loading, no note details yet, viewing mode and empty
 * edited texts.
 */
package com.obrinix.model

import com.obrinix.repository.NotesRepository

data class NoteUiState(
    val isLoading: Boolean = true,
    val noteDetails: NotesRepository.NoteDetails? = null,
    val editMode: NoteEditMode = NoteEditMode.Viewing,
    val editedName: String = "",
    val editedContent: String = ""
)
