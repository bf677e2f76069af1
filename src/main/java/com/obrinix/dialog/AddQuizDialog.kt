/*
 * Informational dialog saying quizzes can't be added in the app; both OK and any dismiss request
 * just call onDismiss.
 */
package com.obrinix.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Quizzes are put together from the practice questions, not here; this only says so.
 */
@Composable
fun AddQuizDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Quiz") },
        text = { Text("Quizzes can't be added from the app yet.") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}
