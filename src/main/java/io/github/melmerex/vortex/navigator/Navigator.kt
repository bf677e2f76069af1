package io.github.melmerex.vortex.navigator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import io.github.melmerex.vortex.model.ScreenModelStore
import io.github.melmerex.vortex.screen.Screen
import java.util.concurrent.atomic.AtomicInteger

/** The navigator of the enclosing Navigator composable, null outside one. */
val LocalNavigator: ProvidableCompositionLocal<Navigator?> = compositionLocalOf { null }

/** The key of the screen being shown, null outside a screen. */
val LocalScreenStateKey: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

private val navigatorCount = AtomicInteger()

/**
 * A stack of screens. A screen that leaves the stack has its screen models disposed.
 */
class Navigator(screens: List<Screen>, val parent: Navigator? = null) {
    val key: String = "Navigator#${navigatorCount.incrementAndGet()}"

    private val stack = mutableStateListOf<Screen>().apply { addAll(screens) }

    val items: List<Screen> get() = stack.toList()
    val lastItemOrNull: Screen? get() = stack.lastOrNull()
    /** The screen on top. */
    val current: Screen get() = stack.last()

    fun push(screen: Screen) {
        stack.add(screen)
    }

    /** Removes the top screen unless it is the root; false when nothing was removed. */
    fun pop(): Boolean {
        if (stack.size < 2) return false
        dispose(listOf(stack.removeAt(stack.lastIndex)))
        return true
    }

    /** The back gesture or arrow: pops here, or on the parent when this is the root. */
    fun popGesture() {
        if (!pop()) parent?.popGesture()
    }

    fun popUntilRoot() {
        while (pop()) Unit
    }

    fun replace(screen: Screen) {
        val old = stack.removeAt(stack.lastIndex)
        stack.add(screen)
        dispose(listOf(old))
    }

    fun replaceAll(screen: Screen) {
        val old = stack.toList()
        stack.clear()
        stack.add(screen)
        dispose(old)
    }

    /** Disposes the models of every screen in the stack and of the navigator itself. */
    fun dispose() {
        dispose(stack.toList())
        ScreenModelStore.remove(key)
    }

    private fun dispose(screens: List<Screen>) {
        screens.filter { gone -> stack.none { it.key == gone.key } }
            .forEach { ScreenModelStore.remove(it.key) }
    }
}

/** Creates a navigator starting on [screen]; inside another navigator, that one is its parent. */
@Composable
fun Navigator(screen: Screen, content: @Composable (Navigator) -> Unit) {
    val parent = LocalNavigator.current
    val navigator = remember { Navigator(listOf(screen), parent) }
    DisposableEffect(navigator) {
        onDispose { navigator.dispose() }
    }
    CompositionLocalProvider(LocalNavigator provides navigator) {
        content(navigator)
    }
}
