/*
 * Time-entry dialog with typed hour and minute fields in 24-hour format. OK passes the live picker
 * state, from which the caller reads the time, and Cancel calls onDismiss.
 */
package com.obrinix.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable

/**
 * Enters a time of day (24-hour); OK hands on the picker's state.
 */
@Composable
fun TimeInputModal(onConfirm: (TimePickerState) -> Unit, onDismiss: () -> Unit) {
    // is24Hour gives hours 0 to 23 with no AM/PM toggle; remembering the state keeps entries
    // across recompositions.
    val timePickerState = rememberTimePickerState(is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(timePickerState) }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        text = { TimeInput(state = timePickerState) }
    )
}
