package io.github.melmerex.vortex.tab

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Shared render lambdas that only call the tab's Content; the first runs inside an
 * AnimatedVisibilityScope.
 */
internal object ComposableSingletonsTabCurrent {
    val lambda_514529815: @Composable AnimatedVisibilityScope.(Tab) -> Unit = { tab ->
        tab.Content()
    }
    val lambda_1913353583: @Composable (Tab) -> Unit = { tab ->
        tab.Content()
    }
    val lambda_1127966351: @Composable (Tab) -> Unit = { tab ->
        tab.Content()
    }
}
