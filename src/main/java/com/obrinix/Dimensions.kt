/*
 * Shared spacing steps on a 4 dp scale (4, 8, 16, 24, 32), plus a conversion that turns a dp
 * length into sp at the current screen density.
 */
package com.obrinix

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** The app's spacing steps. */
object Padding {
    val micro = 4.dp
    val small = 8.dp
    val medium = 16.dp
    val large = 24.dp
    val extraLarge = 32.dp
}

/** The same length as a font size at the current density. */
@Composable
fun Dp.dpToSp(): TextUnit = with(LocalDensity.current) { this@dpToSp.toSp() }
