package com.obrinix.screen

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.screen.Screen
import java.io.Serializable

/**
 * As a data class, two NoteScreens with the same noteId compare equal.
 */
public data class NoteScreen(
    private val noteId: String
) : Screen, Serializable {
    @Composable
    override fun Content() {
        NoteScreenContent(noteId)
    }
}
