/*
 * Light and dark Material 3 colour schemes built on one blue palette. Each overrides only the
 * primary roles and leaves the rest at Material's defaults, and each scheme's inversePrimary is
 * the other scheme's primary.
 */
package com.obrinix.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

val blueLightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E4FF),
    onPrimaryContainer = Color(0xFF001C3A),
    inversePrimary = Color(0xFFA4C8FF),
)

val blueDarkColors = darkColorScheme(
    primary = Color(0xFFA4C8FF),
    onPrimary = Color(0xFF00315E),
    primaryContainer = Color(0xFF004785),
    onPrimaryContainer = Color(0xFFD3E4FF),
    inversePrimary = Color(0xFF1565C0),
)
