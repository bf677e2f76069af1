/*
 * Dialog that gathers the fields of a new course and hands them, trimmed, to onConfirm. Each field
 * is remembered local state, so values survive recomposition but start over when the dialog opens
 * again. The tier starts at Essential and is picked from chips built from every CourseTier entry.
 * Create does not call onDismiss, so closing after confirming is left to the caller.
 */
package com.obrinix.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import com.obrinix.model.CourseTier

/**
 * Asks for a new course's name, description, tier, icon and cover image; Create needs a name.
 */
@Composable
fun CreateCourseDialog(
    onDismiss: () -> Unit,
    onConfirm: (name: String, description: String, tier: CourseTier, icon: String, coverImage: String) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // A tier is always selected, so onConfirm never receives a missing tier, even if the user taps
    // no chip.
    var tier by remember { mutableStateOf(CourseTier.Essential) }
    var icon by remember { mutableStateOf("") }
    var coverImage by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Create Course") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Padding.small)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
                Row(horizontalArrangement = Arrangement.spacedBy(Padding.small)) {
                    // One chip per enum entry, labelled with its name. A tier added to CourseTier
                    // gets a chip here with no other change. Only tier decides which chip shows as
                    // selected, so tapping one deselects the rest.
                    CourseTier.entries.forEach { entry ->
                        FilterChip(selected = tier == entry, onClick = { tier = entry }, label = { Text(entry.name) })
                    }
                }
                // Icon and cover image are optional: blank input reaches onConfirm as an empty
                // string, not as null.
                OutlinedTextField(icon, { icon = it }, Modifier.fillMaxWidth(), label = { Text("Icon") }, singleLine = true)
                OutlinedTextField(coverImage, { coverImage = it }, Modifier.fillMaxWidth(), label = { Text("Cover image URL") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(name.trim(), description.trim(), tier, icon.trim(), coverImage.trim()) }, enabled = name.isNotBlank()) {
                Text("Create")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
