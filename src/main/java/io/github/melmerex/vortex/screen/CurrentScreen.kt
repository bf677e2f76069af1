/*
 * Renders a navigator's top screen inside AnimatedContent. Each screen is wrapped in a
 * SaveableStateProvider and a LocalScreenStateKey under its own key, so saved state and nested
 * navigators attach to that screen.
 */
package io.github.melmerex.vortex.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import io.github.melmerex.vortex.navigator.LocalScreenStateKey
import io.github.melmerex.vortex.navigator.Navigator
import io.github.melmerex.vortex.transitions.FadeTransition

/** Shows the navigator's top screen with its saved state, animating from the screen before it. */
@Composable
fun CurrentScreen(navigator: Navigator, enter: FadeTransition, exit: FadeTransition) {
    val stateHolder = rememberSaveableStateHolder()
    // The navigator drops a screen's saved state when the screen leaves its stack.
    SideEffect { navigator.stateHolder = stateHolder }
    // The animation is keyed by screen key, so replacing a screen with an equal one starts no
    // transition. An empty stack gives a null target, which renders nothing.
    AnimatedContent(
        targetState = navigator.lastItemOrNull,
        transitionSpec = { enter.enter togetherWith exit.exit },
        contentKey = { it?.key }
    ) { screen ->
        if (screen != null) {
            stateHolder.SaveableStateProvider(screen.key) {
                CompositionLocalProvider(LocalScreenStateKey provides screen.key) {
                    screen.Content()
                }
            }
        }
    }
}
