package com.obrinix.ui.theme

import androidx.compose.material3.Shapes

/**
 * Obrinix shape system, using the Material 3 default shapes.
 */
val shapes = Shapes()
