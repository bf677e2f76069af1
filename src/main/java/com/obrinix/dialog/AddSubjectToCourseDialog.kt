/*
 * Shows a dialog listing the subjects not yet linked to the given course and reports which one the
 * user taps. The subject filtering runs on each recomposition, and the dialog has no state of its
 * own. Closing it, whether by cancelling or after a pick, is left to the caller's callbacks.
 */
package com.obrinix.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrinix.model.Course
import com.obrinix.model.CourseSubject
import com.obrinix.model.Subject

@Composable
fun AddSubjectToCourseDialog(
    course: Course,
    courseSubjects: List<CourseSubject>,
    allSubjects: List<Subject>,
    onDismiss: () -> Unit,
    onSubjectSelected: (Subject) -> Unit
) {

    // Only offer subjects that are not yet linked to this course
    val availableSubjects = allSubjects.filterNot {
        // A subject is hidden only when the course's list contains an element equal to a
        // CourseSubject built from this course's id and the subject's id, and each check scans
        // that whole list.
        courseSubjects.contains(CourseSubject(courseId = course.id, subjectId = it.id))
    }

    // The confirm slot stays empty because picking a row is the confirmation, and the dialog does
    // not dismiss itself after a pick.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Subject to Course") },
        text = {
            Column {
                if (availableSubjects.isNotEmpty()) {
                    availableSubjects.forEach { subject ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSubjectSelected(subject) }
                                .padding(8.dp),
                        ) {
                            Text(subject.name)
                            // Pushes the add icon to the row's far end.
                            Spacer(modifier = Modifier.weight(1F))
                            Icon(Icons.Default.Add, contentDescription = "Add subject")
                        }
                    }
                } else {
                    // Shown when every subject is already linked or no subjects exist.
                    Text("No subjects available")
                }
            }
        },
        confirmButton = { },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}
