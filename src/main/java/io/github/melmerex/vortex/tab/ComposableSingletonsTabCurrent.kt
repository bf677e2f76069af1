/*
 * Holds three shared composable lambdas, each of which renders the given Tab by calling its
 * Content.
 */
package io.github.melmerex.vortex.tab

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTabCurrent {
    /**
     * The AnimatedVisibilityScope receiver is not read here; only the tab is rendered.
     */
    val animatedTabContent: @Composable AnimatedVisibilityScope.(Tab) -> Unit = { tab ->
        tab.Content()
    }
    val tabContent: @Composable (Tab) -> Unit = { tab ->
        tab.Content()
    }
    val plainTabContent: @Composable (Tab) -> Unit = { tab ->
        tab.Content()
    }
}
