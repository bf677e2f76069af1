/*
 * Keeps the state for a single topic screen. On creation it starts two coroutines in the screen
 * model's scope, one loading the topic's materials and one loading its details, and writes the
 * results into Compose state that the UI reads. Both loads share one isLoading flag, so it becomes
 * false as soon as either load finishes. Failures are logged and shown through the snackbar
 * manager instead of being thrown to callers.
 */
package com.obrinix.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.obrinix.model.Role
import com.obrinix.model.TopicDetails
import com.obrinix.model.TopicMaterialItem
import com.obrinix.model.UserState
import com.obrinix.repository.TopicRepository
import com.obrinix.ui.SnackbarManager
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TopicViewModel(private val topicId: String, private val repository: TopicRepository,
                     private val snackbarManager: SnackbarManager,
                     private val _userState: MutableStateFlow<UserState?>
) : ScreenModel{
    private val log = logging("TopicViewModel")
    val topicDetails : MutableState<TopicDetails?> = mutableStateOf(null)
    val materials = mutableStateOf(emptyList<TopicMaterialItem>())
    /**
     * Starts as true so the screen shows loading before either launched coroutine has run.
     */
    val isLoading = mutableStateOf(true)
    /**
     * This is a read-only view of the flow passed in, so whoever holds that mutable flow decides
     * which user this model sees.
     */
    val userState: StateFlow<UserState?> = _userState.asStateFlow()

    init {
        loadMaterials()
        loadTopicDetails()
    }

    override fun onDispose() {
        super.onDispose()
    }

    internal fun amTeacher(): Boolean {
        val profile = userState.value?.profile
        // A null user state or a null profile counts as not a teacher, while the admin role passes
        // the check.
        return profile != null && (profile.role == Role.TEACHER || profile.role == Role.ADMIN)
    }

    private fun loadTopicDetails() {
        screenModelScope.launch {
            isLoading.value = true
            try {
                topicDetails.value = repository.getTopicDetails(topicId)
                log.e{"${topicDetails.value}"}
            } catch (e: Exception) {
                log.e(e){"Failed to load topic details: $e"}
                // The message is cut to its first 100 characters. A null message appears as the
                // text "null".
                snackbarManager.sendMessage("Couldn't load topic: ${e.message?.take(100)}")
            } finally {
                isLoading.value = false
            }
        }
    }

    private fun loadMaterials() {
        log.d{"Loading materials..."}
        screenModelScope.launch {
            isLoading.value = true
            try {
                materials.value = repository.getMaterialsForTopic(topicId)
                log.d{"Materials loaded: ${materials.value}"}
            } catch (e: Exception) {
                log.e{"Failed to load materials: $e"}
                snackbarManager.sendMessage("Error loading topic: ${e.message?.take(100)}")
            } finally {
                isLoading.value = false
            }
        }
    }

    // Creates the note, then reloads the materials; returns null when creation fails.
    suspend fun addNote(name: String, content: String): String?{
        return try {
            val noteId = repository.createNoteForTopic(topicId, name, content)
            snackbarManager.sendMessage("Note added successfully!")
            // This only launches the reload, so the note's id is returned before the materials
            // list has been refreshed.
            loadMaterials()

            noteId
        } catch (e: Exception) {
            log.e(e) { "Failed to add note: $e" }
            // Unlike the load errors, this message is shown in full.
            snackbarManager.sendMessage("Error adding note: ${e.message}")
            null
        }
    }
}
