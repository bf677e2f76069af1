/*
 * Dialog that gathers a new subject's name, description and icon. The icon is chosen from chips
 * showing each SubjectIcon's image, and onConfirm receives the icon's id string rather than the
 * enum value. Name and description are trimmed first, and Create stays disabled while the name is
 * blank.
 */
package com.obrinix.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import com.obrinix.model.SubjectIcon

/**
 * Asks for a new subject's name, description and icon (a SubjectIcon id); Create needs a name.
 */
@Composable
fun CreateSubjectDialog(
    onDismiss: () -> Unit,
    onConfirm: (name: String, description: String, icon: String) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Starts on SCHOOL, so an icon is always chosen, even if the user never taps a chip.
    var icon by remember { mutableStateOf(SubjectIcon.SCHOOL) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Create Subject") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Padding.small)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
                Row(horizontalArrangement = Arrangement.spacedBy(Padding.small)) {
                    // Each chip shows the icon's image with its id as the content description,
                    // which is the only text a screen reader gets for it. Because selected
                    // compares against icon, tapping a chip makes it the single selected one.
                    SubjectIcon.entries.forEach { entry ->
                        FilterChip(
                            selected = icon == entry,
                            onClick = { icon = entry },
                            label = { Icon(entry.imageVector, contentDescription = entry.id) }
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(name.trim(), description.trim(), icon.id) }, enabled = name.isNotBlank()) {
                Text("Create")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
