/*
 * Dialog that collects a note's name and markdown body. The text lives in remembered state local
 * to the dialog and reaches onSave only when Save is pressed. Save does not call onDismiss, so the
 * caller decides whether to close the dialog after saving.
 */
package com.obrinix.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp
import com.obrinix.Padding

/**
 * Asks for a new note's name and markdown content; Save needs a name.
 */
@Composable
fun AddNoteDialog(onDismiss: () -> Unit, onSave: (name: String, content: String) -> Unit) {
    // remember keeps typed text across recompositions, but the text is gone once the dialog leaves
    // composition, so reopening it starts empty.
    var name by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Notes") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Padding.small)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                // The content is passed on untrimmed, so leading spaces and blank lines in the
                // markdown survive; it may also be empty, because only the name enables Save.
                OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth().height(200.dp), label = { Text("Markdown") })
            }
        },
        confirmButton = {
            Button(onClick = { onSave(name.trim(), content) }, enabled = name.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
