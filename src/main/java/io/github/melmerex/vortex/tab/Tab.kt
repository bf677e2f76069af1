/*
 * Defines a Screen that also carries an unsigned index.
 */
package io.github.melmerex.vortex.tab

import io.github.melmerex.vortex.screen.Screen

interface Tab : Screen {
    val index: UInt
}
