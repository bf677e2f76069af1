/*
 * Date picker dialog whose OK passes the picker's current selection, which may be null, to
 * onDateSelected; Cancel and any other dismissal call onDismiss instead.
 */
package com.obrinix.dialog

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable

/**
 * Picks a day; OK hands on the selection in UTC milliseconds, null when none was picked.
 */
@Composable
fun DatePickerModal(onDateSelected: (Long?) -> Unit, onDismiss: () -> Unit) {
    // Remembered, so the selection survives recomposition. OK does not call onDismiss itself, so
    // the caller must close the dialog.
    val datePickerState = rememberDatePickerState()
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onDateSelected(datePickerState.selectedDateMillis) }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    ) {
        DatePicker(state = datePickerState)
    }
}
