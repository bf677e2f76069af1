/*
 * Tests the navigator without running any composition: stack operations, a back gesture handed to
 * the parent, how long a nested navigator lives, and disposal of screen models and saved state
 * when a screen leaves the stack. modelOf puts a recording model into ScreenModelStore under the
 * key that koinScreenModel uses, so a test can see when the navigator disposes it. States records
 * which saved-state keys are dropped.
 */
package io.github.melmerex.vortex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.ScreenModelStore
import io.github.melmerex.vortex.model.screenModelScope
import io.github.melmerex.vortex.navigator.Navigator
import io.github.melmerex.vortex.screen.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.isActive
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

@OptIn(ExperimentalCoroutinesApi::class)
class NavigatorTest {
    /**
     * A data class, so Page("b") equals b and has the same key.
     */
    private data class Page(val name: String) : Screen {
        @Composable
        override fun Content() {}
    }

    /**
     * Records whether the navigator called onDispose.
     */
    private class Model : ScreenModel {
        var disposed = false
        override fun onDispose() {
            disposed = true
        }
    }

    /** Records the keys whose saved state the navigator drops. */
    private class States : SaveableStateHolder {
        val removed = mutableListOf<Any>()

        /**
         * Only shows the content; the tests care only about removeState.
         */
        @Composable
        override fun SaveableStateProvider(key: Any, content: @Composable () -> Unit) = content()

        override fun removeState(key: Any) {
            removed += key
        }
    }

    private val a = Page("a")
    private val b = Page("b")
    private val c = Page("c")

    /**
     * Replaces Main, which a plain JVM test lacks, with a dispatcher that runs work at once; reset
     * undoes this after each test.
     */
    @Before
    fun main() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun reset() = Dispatchers.resetMain()

    /** Registers a model for [screen] as koinScreenModel does. */
    private fun modelOf(screen: Screen) = Model().also { ScreenModelStore.screenModels["${screen.key}:Model:default"] = it }

    @Test
    fun stackRules() {
        val navigator = Navigator(listOf(a))
        navigator.push(b)
        navigator.push(c)
        assertSame(c, navigator.current)
        assertTrue(navigator.pop())
        assertEquals(listOf<Screen>(a, b), navigator.items)
        navigator.replace(c)
        assertEquals(listOf<Screen>(a, c), navigator.items)
        navigator.push(b)
        navigator.popUntilRoot()
        assertEquals(listOf<Screen>(a), navigator.items)
        // Popping with only the root left returns false and leaves the root in place.
        assertFalse(navigator.pop(), "the root stays")
        navigator.push(b)
        navigator.replaceAll(c)
        assertEquals(listOf<Screen>(c), navigator.items)
    }

    @Test
    fun backGestureOnARootPopsTheParent() {
        val outer = Navigator(listOf(a, b))
        val inner = Navigator(listOf(c), parent = outer)
        // inner cannot pop its own single root, but the gesture still counts because outer has two
        // screens.
        assertTrue(inner.canPopGesture, "the parent has a screen to pop")
        // The gesture pops outer and leaves inner untouched.
        inner.popGesture()
        assertEquals(listOf<Screen>(c), inner.items)
        assertEquals(listOf<Screen>(a), outer.items)
        assertFalse(inner.canPopGesture, "nothing left to pop, so back is not handled")
    }

    @Test
    fun aCoveredHostKeepsItsNestedNavigatorUntilItLeavesTheStack() {
        val outer = Navigator(listOf(a))
        // Gets the nested navigator for host a, starting at c; a later call with the same host key
        // returns the same one.
        val inner = outer.child(a.key, c)
        inner.push(b)
        val model = modelOf(b)
        // Covering a with d and then popping back keeps a on the stack, so its nested navigator
        // and that navigator's models stay.
        outer.push(Page("d"))
        outer.pop()
        assertSame(inner, outer.child(a.key, c), "back on the host finds the same navigator")
        assertEquals(listOf<Screen>(c, b), inner.items)
        assertFalse(model.disposed)

        // replaceAll removes a, which disposes the models of the nested screens; a new child call
        // then builds a fresh navigator.
        outer.replaceAll(Page("d"))
        assertTrue(model.disposed, "the host left, and its nested screens with it")
        assertNotSame(inner, outer.child(a.key, c))
    }

    @Test
    fun aScreenLeavingTheStackDisposesItsModelsAndSavedState() {
        val navigator = Navigator(listOf(a))
        // Setting stateHolder lets the test see which keys' saved state the navigator removes.
        val states = States().also { navigator.stateHolder = it }
        navigator.push(b)
        val kept = modelOf(a)
        val popped = modelOf(b)
        // The scope is captured before the pop, so the test can check afterwards that it was
        // cancelled.
        val scope = popped.screenModelScope
        navigator.pop()
        assertTrue(popped.disposed)
        assertFalse(scope.isActive)
        assertNull(ScreenModelStore.screenModels["${b.key}:Model:default"])
        assertFalse(kept.disposed)
        // Only b's saved state is dropped; a is still on the stack.
        assertEquals(listOf<Any>(b.key), states.removed)

        // Pushing an equal screen again gets no old model.
        navigator.push(Page("b"))
        assertNull(ScreenModelStore.screenModels["${b.key}:Model:default"])
        // replaceAll(c) removes a at last, which disposes its model and removes its saved state.
        navigator.replaceAll(c)
        assertTrue(kept.disposed)
        assertTrue(a.key in states.removed)
    }
}
