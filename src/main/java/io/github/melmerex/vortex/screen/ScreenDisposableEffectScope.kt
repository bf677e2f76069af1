/*
 * Receiver for effect blocks; onDispose wraps a cleanup lambda into a result whose dispose invokes
 * it.
 */
package io.github.melmerex.vortex.screen

public class ScreenDisposableEffectScope {
    public fun onDispose(onDisposeEffect: () -> Unit): ScreenDisposableEffectResult {
        return object : ScreenDisposableEffectResult {
            override fun dispose() {
                onDisposeEffect.invoke()
            }
        }
    }
}
