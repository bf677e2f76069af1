/*
 * Draws the given string as a centred heading in the theme's primary colour, sized from 36 dp.
 */
package com.obrinix.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obrinix.dpToSp

@Composable
fun TitleText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 20.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 36.dp.dpToSp(),
        textAlign = TextAlign.Center
    )
}
