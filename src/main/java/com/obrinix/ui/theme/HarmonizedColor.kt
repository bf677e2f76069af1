/*
 * Re-tints a color with another color's lightness by converting both to HSL and back while keeping
 * the first color's hue and saturation. Hue is in degrees, and saturation and lightness are 0–1
 * fractions.
 */
package com.obrinix.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min

private fun Color.toHsl(): HslColor {
    val r = red
    val g = green
    val b = blue

    val max = max(r, max(g, b))
    val min = min(r, min(g, b))
    val c = max - min
    val l = (max + min) / 2f

    val (h, s) =
        when {
            // Gray input, where all channels are equal, has no defined hue, so hue and saturation
            // both collapse to 0.
            c == 0f -> 0f to 0f
            else -> {
                val s = c / (if (l > 0.5f) 2f - max - min else max + min)
                val hPrime =
                    when (max) {
                        // Adding 6 when g < b wraps negative red-sector hues into 0–6. For
                        // example, pure red (1,0,0) gives c = 1, l = 0.5, s = 1 and hPrime = 0,
                        // which is hue 0°.
                        r -> (g - b) / c + (if (g < b) 6f else 0f)
                        g -> (b - r) / c + 2f
                        else -> (r - g) / c + 4f
                    }
                (hPrime / 6f) to s
            }
        }

    return HslColor(h * 360f, s, l)
}

private fun HslColor.toColor(): Color {
    val h = hue / 360f
    val s = saturation
    val l = lightness

    return when {
        s == 0f -> Color(l, l, l)
        else -> {
            val q = if (l < 0.5f) l * (1f + s) else l + s - l * s
            val p = 2f * l - q
            // Red, green and blue sample the hue a third of a turn apart, and hueToRgb wraps t
            // back into 0–1.
            val r = hueToRgb(p, q, h + 1f / 3f)
            val g = hueToRgb(p, q, h)
            val b = hueToRgb(p, q, h - 1f / 3f)
            Color(r, g, b)
        }
    }
}

private fun hueToRgb(
    p: Float,
    q: Float,
    h: Float,
): Float {
    var t = h
    if (t < 0f) t += 1f
    if (t > 1f) t -= 1f
    return when {
        t < 1f / 6f -> p + (q - p) * 6f * t
        t < 1f / 2f -> q
        t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6f
        else -> p
    }
}

/**
 * Blends this color with [targetLightnessSource] — keeping this hue & saturation,
 * but adopting the lightness of the other color.
 */
fun Color.harmonizeWith(targetLightnessSource: Color): Color {
    val thisHsl = this.toHsl()
    val sourceHsl = targetLightnessSource.toHsl()
    return thisHsl.copy(lightness = sourceHsl.lightness).toColor()
}

fun Int?.harmonizeWith(targetLightnessSource: Color): Color {
    this?.let {
        val color = Color(it)
        return color.harmonizeWith(targetLightnessSource)
    }
    // A null int leaves nothing to harmonize, so the lightness source itself is returned.
    return targetLightnessSource
}
