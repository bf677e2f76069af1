/*
 * Holds hue in degrees, with saturation and lightness as 0–1 fractions.
 */
package com.obrinix.ui.theme

internal data class HslColor(
    val hue: Float,
    val saturation: Float,
    val lightness: Float,
)
