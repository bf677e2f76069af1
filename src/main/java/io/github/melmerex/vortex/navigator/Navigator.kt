/*
 * Implements stack navigation on Compose state. A Navigator holds a snapshot list of screens, and
 * every operation that drops a screen releases it. Releasing a screen disposes its models in
 * ScreenModelStore, its entry in the saved-state holder and any navigator nested in it. The
 * Navigator composable binds a navigator to composition: inside a parent screen it reuses that
 * screen's child navigator. It also sends the platform back action through popGesture, so a
 * navigator on its root screen hands back to its parent.
 */
package io.github.melmerex.vortex.navigator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.backhandler.BackHandler
import io.github.melmerex.vortex.model.ScreenModelStore
import io.github.melmerex.vortex.screen.Screen
import java.util.concurrent.atomic.AtomicInteger

/** The navigator of the enclosing Navigator composable, null outside one. */
val LocalNavigator: ProvidableCompositionLocal<Navigator?> = compositionLocalOf { null }

/** The key of the screen being shown, null outside a screen. */
val LocalScreenStateKey: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

/**
 * Counts every navigator created in the process, so each one gets a distinct key.
 */
private val navigatorCount = AtomicInteger()

/**
 * A stack of screens. A screen that leaves the stack has its screen models, its saved state and
 * the navigators nested in it disposed.
 */
class Navigator(screens: List<Screen>, val parent: Navigator? = null) {
    val key: String = "Navigator#${navigatorCount.incrementAndGet()}"

    // A snapshot list, so composables that read the stack recompose after a push, pop or replace.
    private val stack = mutableStateListOf<Screen>().apply { addAll(screens) }

    /** Nested navigators by the key of the screen hosting them, kept while it is in the stack. */
    private val children = mutableMapOf<String, Navigator>()

    /** Holds the saved state of the shown screens; set by CurrentScreen and CurrentTab. */
    internal var stateHolder: SaveableStateHolder? = null

    val items: List<Screen> get() = stack.toList()
    val lastItemOrNull: Screen? get() = stack.lastOrNull()
    /** The screen on top. */
    val current: Screen get() = stack.last()

    fun push(screen: Screen) {
        stack.add(screen)
    }

    /** Removes the top screen unless it is the root; false when nothing was removed. */
    fun pop(): Boolean {
        // The root screen is never popped: with one screen left, pop returns false and leaves the
        // stack as it is.
        if (stack.size < 2) return false
        dispose(listOf(stack.removeAt(stack.lastIndex)))
        return true
    }

    /** Whether popGesture has a screen to remove, here or in a parent. */
    val canPopGesture: Boolean get() = stack.size > 1 || parent?.canPopGesture == true

    /** The back gesture or arrow: pops here, or on the parent when this is the root. */
    fun popGesture() {
        // A nested navigator on its root screen pops the parent instead. That pop releases this
        // navigator together with its host screen.
        if (!pop()) parent?.popGesture()
    }

    fun popUntilRoot() {
        // Each pop releases one screen until only the root remains.
        while (pop()) Unit
    }

    fun replace(screen: Screen) {
        val old = stack.removeAt(stack.lastIndex)
        stack.add(screen)
        // Disposal runs after the new screen is in place. If the new screen has the old one's key,
        // its models and saved state survive.
        dispose(listOf(old))
    }

    fun replaceAll(screen: Screen) {
        val old = stack.toList()
        stack.clear()
        stack.add(screen)
        dispose(old)
    }

    /** The navigator nested in the screen [hostKey] of this stack, starting on [screen] when new. */
    fun child(hostKey: String, screen: Screen): Navigator =
        children.getOrPut(hostKey) { Navigator(listOf(screen), this) }

    /** Disposes every screen in the stack and the models of the navigator itself. */
    fun dispose() {
        stack.forEach(::release)
        ScreenModelStore.remove(key)
    }

    private fun dispose(screens: List<Screen>) {
        // Skips any screen whose key is still in the stack, such as an equal screen pushed again,
        // so shared models and state are kept.
        screens.filter { gone -> stack.none { it.key == gone.key } }.forEach(::release)
    }

    private fun release(screen: Screen) {
        ScreenModelStore.remove(screen.key)
        stateHolder?.removeState(screen.key)
        // Disposes the nested navigator recursively, releasing all of its screens and its own
        // models.
        children.remove(screen.key)?.dispose()
    }
}

/**
 * Creates a navigator starting on [screen]; inside another navigator, that one is its parent.
 * Inside a screen of the parent it lives as long as that screen is in the parent's stack, so a
 * covered screen gets its nested navigator back. The platform's back action pops it.
 */
@Composable
fun Navigator(screen: Screen, content: @Composable (Navigator) -> Unit) {
    val parent = LocalNavigator.current
    val hostKey = LocalScreenStateKey.current
    val navigator = remember {
        // Inside a parent's screen, the navigator is fetched from the parent by host key, so it
        // outlives this composable leaving composition. Anywhere else, a new navigator is created.
        if (parent != null && hostKey != null) parent.child(hostKey, screen) else Navigator(listOf(screen), parent)
    }
    DisposableEffect(navigator) {
        // Disposes only a navigator that no parent screen owns. An owned navigator is disposed
        // when its host screen leaves the parent's stack.
        onDispose { if (parent == null || hostKey == null) navigator.dispose() }
    }
    // The handler is enabled only while there is something to pop, here or in an ancestor.
    BackHandler(navigator.canPopGesture) { navigator.popGesture() }
    CompositionLocalProvider(LocalNavigator provides navigator) {
        content(navigator)
    }
}
