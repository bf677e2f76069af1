/*
 * Renders a navigator's top entry as a Tab, with the same saved-state and screen-key wrapping as
 * CurrentScreen. The tab's body is drawn by ComposableSingletonsTabCurrent.animatedTabContent.
 */
package io.github.melmerex.vortex.tab

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import io.github.melmerex.vortex.navigator.LocalScreenStateKey
import io.github.melmerex.vortex.navigator.Navigator
import io.github.melmerex.vortex.transitions.FadeTransition

/** Shows the navigator's top Tab, fading between tabs. */
@Composable
fun CurrentTab(navigator: Navigator, enter: FadeTransition, exit: FadeTransition) {
    val stateHolder = rememberSaveableStateHolder()
    // The navigator drops a screen's saved state when the screen leaves its stack.
    SideEffect { navigator.stateHolder = stateHolder }
    // The cast requires a non-empty stack whose top is a Tab; an empty stack or any other screen
    // type makes it throw.
    AnimatedContent(
        targetState = navigator.lastItemOrNull as Tab,
        transitionSpec = { enter.enter togetherWith exit.exit },
        contentKey = { it.key }
    ) { tab ->
        stateHolder.SaveableStateProvider(tab.key) {
            CompositionLocalProvider(LocalScreenStateKey provides tab.key) {
                ComposableSingletonsTabCurrent.animatedTabContent(this, tab)
            }
        }
    }
}
