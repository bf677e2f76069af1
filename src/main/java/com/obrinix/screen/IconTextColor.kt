package com.obrinix.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An icon with its label and colour.
 */
data class IconTextColor(
    val icon: ImageVector,
    val text: String,
    val color: Color,
)
