/*
 * Provides one shared fade-in and fade-out pair, using Compose's default fade settings, for
 * CurrentScreen and CurrentTab.
 */
package io.github.melmerex.vortex.transitions

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut

/** A cross-fade: the new screen fades in while the old one fades out. */
object FadeTransition {
    val enter: EnterTransition = fadeIn()
    val exit: ExitTransition = fadeOut()
}
