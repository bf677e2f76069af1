/*
 * Bundles one tab's position, title, unselected and selected icons, and destination screen.
 */
package com.obrinix.ui

import androidx.compose.ui.graphics.vector.ImageVector
import io.github.melmerex.vortex.screen.Screen

data class TabOption(
    val index: UInt,
    val title: String,
    val icon: ImageVector,
    val icon_selected: ImageVector,
    val screen: Screen,
)
