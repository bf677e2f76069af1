/*
 * Builds the Material 3 theme and the status colors, each chosen by whether the system is in dark
 * mode. ObrinixTheme picks one of two color schemes and builds a typography in which only the
 * display and headline styles use the Brockmann medium font. It passes these, with the shared
 * shapes, to MaterialTheme around the content. successContainerColor and themedSemanticColors
 * return fixed colors from the same dark-mode check, so they can only be called from inside
 * composition.
 */
package com.obrinix.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.obrinix.composeapp.generated.resources.Res
import com.obrinix.composeapp.generated.resources.brockmann
import org.jetbrains.compose.resources.Font

/**
 * Obrinix theme.
 *
 *  - Picks the light or dark color scheme from the system setting
 *  - Uses the Brockmann font for display and headline text styles
 *  - Applies the shared [shapes]
 */
@Composable
fun ObrinixTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) {
        blueDarkColors
    } else {
        blueLightColors
    }

    val brockmann = FontFamily(Font(Res.font.brockmann, FontWeight.Medium))
    val typography = remember(brockmann) {
        // Text styles not named below, such as title, body and label, keep their Material
        // defaults, so Brockmann applies only to display and headline text.
        val base = Typography()
        Typography(
            displayLarge = base.displayLarge.copy(fontFamily = brockmann),
            displayMedium = base.displayMedium.copy(fontFamily = brockmann),
            displaySmall = base.displaySmall.copy(fontFamily = brockmann),

            headlineLarge = base.headlineLarge.copy(fontFamily = brockmann),
            headlineMedium = base.headlineMedium.copy(fontFamily = brockmann),
            headlineSmall = base.headlineSmall.copy(fontFamily = brockmann),
        )
    }

    MaterialTheme(
        colorScheme = colors,
        shapes = shapes,
        typography = typography,
        content = content
    )
}

@Composable
fun successContainerColor(): Color {
    // These match the successContainer values in themedSemanticColors for each mode, so both
    // sources give the same success tone.
    return if (isSystemInDarkTheme()) {
        Color(0xFF2E7D32)
    } else {
        Color(0xFFD0F8CE)
    }
}

@Composable
fun themedSemanticColors(): SemanticColors =
    if (isSystemInDarkTheme()) {
        SemanticColors(
            successContainer        = Color(0xFF2E7D32),
            errorContainer          = Color(0xFFC62828),
            warningContainer        = Color(0xFFF9A825),
            unspecifiedContainer    = Color(0xFF424242)
        )
    } else {
        SemanticColors(
            successContainer        = Color(0xFFD0F8CE),
            errorContainer          = Color(0xFFFFCDD2),
            warningContainer        = Color(0xFFFFF9C4),
            unspecifiedContainer    = Color(0xFFF5F5F5)
        )
    }
