/*
 * Dialog that collects a video's title, URL and duration as text and converts the duration to a
 * number only when Save is pressed. All three fields are remembered local state, so they reset
 * whenever the dialog is shown anew.
 */
package com.obrinix.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.obrinix.Padding

/**
 * Asks for a video's title, URL and length in seconds (null when not a number).
 */
@Composable
fun AddVideoDialog(onDismiss: () -> Unit, onSave: (title: String, url: String, durationSeconds: Int?) -> Unit) {
    var title by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    // The duration is kept as raw text, so the field accepts any typing. On Save the trimmed text
    // is parsed with toIntOrNull: "90" gives 90, while "1:30", "abc", an empty field or a number
    // beyond Int's range all give null.
    var duration by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Video") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Padding.small)) {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
                // Only a non-blank URL enables Save. The title may be left empty, and both title
                // and URL are trimmed before onSave.
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("URL") }, singleLine = true)
                OutlinedTextField(duration, { duration = it }, Modifier.fillMaxWidth(), label = { Text("Seconds") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { onSave(title.trim(), url.trim(), duration.trim().toIntOrNull()) }, enabled = url.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
