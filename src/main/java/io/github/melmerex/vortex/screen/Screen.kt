/*
 * Declares what a navigable screen provides: a key that names its models and saved state, and its
 * composable content.
 */
package io.github.melmerex.vortex.screen

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.util.getMultiplatformName

interface Screen {
    /**
     * Names the screen's models and saved state. Equal screens (a data class with the same
     * arguments, or the same object) share a key.
     */
    val key: String
        get() = "${this::class.getMultiplatformName()}#${hashCode()}"

    @Composable
    fun Content()
}
