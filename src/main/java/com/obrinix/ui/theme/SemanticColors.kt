package com.obrinix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic status colors not provided by Material 3's ColorScheme.
 * These adapt to light/dark mode via [themedSemanticColors].
 */
data class SemanticColors(
    val successContainer: Color,
    val errorContainer: Color,
    val warningContainer: Color,
    val unspecifiedContainer: Color
)
