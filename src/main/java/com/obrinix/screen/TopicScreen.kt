package com.obrinix.screen

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.screen.Screen
import java.io.Serializable

/**
 * As a data class, two TopicScreens with the same topicId compare equal.
 */
data class TopicScreen(private val topicId: String) : Screen, Serializable {
    @Composable
    override fun Content() {
        TopicScreenContent(topicId)
    }

}
