/*
 * Backs a screen that shows and edits one note. On creation it loads the note's details from the
 * repository into a NoteUiState flow. It keeps the edited name and content in that state, switches
 * between viewing, source editing and preview modes, and writes the edits back on save. Load and
 * save errors go to the snackbar as messages instead of being thrown. The user state flow comes
 * from outside and is only read here, to check the user's role.
 */
package com.obrinix.viewmodel

import com.obrinix.model.NoteEditMode
import com.obrinix.model.NoteUiState
import com.obrinix.model.Role
import com.obrinix.model.UserState
import com.obrinix.repository.NotesRepository
import com.obrinix.ui.SnackbarManager
import com.diamondedge.logging.logging
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NoteViewModel(
    private val noteId: String,
    private val repository: NotesRepository,
    private val snackbarManager: SnackbarManager,
    private val _userState: MutableStateFlow<UserState>
) : ScreenModel {
    private val log = logging("ViewNoteViewModel")

    private val _uiState = MutableStateFlow(NoteUiState())
    val uiState = _uiState.asStateFlow()

    val userState: StateFlow<UserState> = _userState.asStateFlow()

    init {
        loadNote()
    }

    override fun onDispose() {
        super.onDispose()
    }

    internal fun amTeacher(): Boolean {
        // Returns false when there is no profile or role; only TEACHER and ADMIN count.
        return userState.value?.profile?.role == Role.TEACHER || userState.value?.profile?.role == Role.ADMIN
    }

    private fun loadNote() {
        screenModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            try {
                val noteDetails = repository.getNoteDetails(noteId)
                // The edited fields are reset to the stored name and content, so any reload drops
                // unsaved edits.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        noteDetails = noteDetails,
                        editedName = noteDetails.note.name,
                        editedContent = noteDetails.note.content
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false) }
                log.e { "Error loading note: ${e.message}" }
                snackbarManager.sendMessage("Error loading note: ${e.message}")
            } finally {
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun onNameChange(newName: String) {
        _uiState.update { it.copy(editedName = newName) }
    }

    fun onContentChange(newContent: String) {
        _uiState.update { it.copy(editedContent = newContent) }
    }
    fun enterEditMode() {
        _uiState.update { it.copy(editMode = NoteEditMode.EditingSource) }
    }

    fun togglePreview() {
        // Viewing also maps to EditingSource, so only EditingSource leads to preview.
        val newMode = if (_uiState.value.editMode == NoteEditMode.EditingSource) {
            NoteEditMode.EditingPreview
        } else {
            NoteEditMode.EditingSource
        }
        _uiState.update { it.copy(editMode = newMode) }
    }

    fun saveNote() {
        screenModelScope.launch {
            // The fields are read once when saving starts, so typing during the update is not
            // sent.
            val currentState = _uiState.value
            try {
                repository.updateNote(
                    noteId = noteId,
                    newName = currentState.editedName,
                    newContent = currentState.editedContent
                )

                snackbarManager.sendMessage("Note saved successfully!")
                // loadNote starts its own coroutine, so edit mode returns to Viewing before the
                // reloaded values arrive.
                loadNote() // Reload the note after saving
                _uiState.update { it.copy(editMode = NoteEditMode.Viewing) } // Return to view mode on success

            } catch (e: Exception) {
                snackbarManager.sendMessage("Error saving note: ${e.message}")
            }
        }
    }
}
