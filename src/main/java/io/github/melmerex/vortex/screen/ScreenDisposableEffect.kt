/*
 * Registers a screen-scoped disposable effect with ScreenDisposableEffectStore, identified by the
 * current screen's state key plus a per-call-site id kept in saved state. Both overloads reduce
 * their keys to a set of non-null values. Whenever that set changes, they relaunch the store call
 * with the effect, the current set, a predicate reporting whether a given key set differs from it,
 * and the disposeOnKeysChange flag.
 */
package io.github.melmerex.vortex.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

import io.github.melmerex.vortex.navigator.LocalScreenStateKey
import io.github.melmerex.vortex.util.getCurrentOrThrow
import io.github.melmerex.vortex.util.randomUuid

@Composable
public fun ScreenDisposableEffect(
    key: Any? = null,
    disposeOnKeysChange: Boolean = true,
    effect: ScreenDisposableEffectScope.() -> ScreenDisposableEffectResult,
) {
    val screenStateKey = getCurrentOrThrow(LocalScreenStateKey)
    // Identifies this effect within the screen across configuration changes
    val effectKey = rememberSaveable { randomUuid() }
    // A null key gives an empty set, so passing null behaves the same as passing no key.
    val set by remember(key) { derivedStateOf { setOfNotNull(key) } }

    LaunchedEffect(set) {
        ScreenDisposableEffectStore.store(
            screen = screenStateKey,
            screenKey = effectKey,
            currKeys = set,
            isChanged = { keys -> keys != set },
            disposeOnKeysChanged = disposeOnKeysChange,
            effect = effect,
        )
    }
}

@Composable
public fun ScreenDisposableEffect(
    vararg keys: Any?,
    disposeOnKeysChange: Boolean = true,
    effect: ScreenDisposableEffectScope.() -> ScreenDisposableEffectResult,
) {
    val screenStateKey = getCurrentOrThrow(LocalScreenStateKey)
    // Identifies this effect within the screen across configuration changes
    val effectKey = rememberSaveable { randomUuid() }
    // Nulls, duplicates and order are dropped: keys (1, null, 1) and (1) both yield {1}, so
    // switching between them does not relaunch the effect.
    val set by remember(keys) { derivedStateOf { keys.filterNotNull().toSet() } }

    LaunchedEffect(set) {
        ScreenDisposableEffectStore.store(
            screen = screenStateKey,
            screenKey = effectKey,
            currKeys = set,
            isChanged = { keys -> keys != set },
            disposeOnKeysChanged = disposeOnKeysChange,
            effect = effect,
        )
    }
}
