/*
 * Centers a box inside whatever space the caller's modifier gives it, and caps the inner box at a
 * maximum width.
 */
package com.obrinix.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ConstrainedWidthContainer(
    maxWidth: Dp = 500.dp,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // widthIn only caps the width. With the 500dp default on an 800dp-wide parent, a child
        // filling its maximum leaves 150dp on each side; on a 360dp parent the cap has no effect.
        Box(
            modifier = Modifier.widthIn(max = maxWidth),
            contentAlignment = Alignment.TopStart,
            content = content
        )
    }
}
