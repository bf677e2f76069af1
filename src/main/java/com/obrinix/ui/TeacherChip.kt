/*
 * Shows a teacher's name as a Material 3 assist chip whose trailing close icon invokes the
 * caller's removal callback.
 */
package com.obrinix.ui

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * The opt-in covers the experimental Material 3 chip API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeacherChip(
    modifier: Modifier,
    teacherName: String,
    onRemove: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // Tapping the chip body does nothing. Only the trailing icon, made clickable through its own
    // modifier, reaches onRemove. The caller's modifier styles the chip, not the icon.
    AssistChip(
        label = { Text(teacherName) },
        modifier = modifier,
        onClick = {},
        trailingIcon = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove teacher",
                modifier =
                    Modifier
                        .clickable {
                            onRemove()
                        },
                tint = MaterialTheme.colorScheme.error,
            )
        },
    )
}
