package com.obrinix.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The constructor is private, so instances can only be built from inside this class.
 */
data class IconTextColor private constructor(
    val icon: ImageVector,
    val text: String,
    val color: Color,
)
