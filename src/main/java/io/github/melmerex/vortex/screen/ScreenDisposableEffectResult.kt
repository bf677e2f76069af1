/*
 * Handle returned by an effect block; dispose runs its cleanup.
 */
package io.github.melmerex.vortex.screen

public interface ScreenDisposableEffectResult {
    public fun dispose()
}
