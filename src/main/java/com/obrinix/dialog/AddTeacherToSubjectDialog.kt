/*
 * Shows a dialog listing the teachers who are not yet paired with the given subject. Tapping a
 * teacher's row passes that teacher to onTeacherSelected, and Cancel or an outside dismiss calls
 * onDismiss. Selecting a teacher does not close the dialog by itself, so the caller decides
 * whether to hide it.
 */
package com.obrinix.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrinix.model.Subject
import com.obrinix.model.SubjectTeacher
import com.obrinix.model.Teacher

/**
 * The filter builds a SubjectTeacher from the subject id and each teacher's user_id and checks it
 * with contains, which uses equals; whether a teacher is hidden therefore depends on how
 * SubjectTeacher defines equality.
 */
@Composable
fun AddTeacherToSubjectDialog(
    subject: Subject,
    subjectTeachers: List<SubjectTeacher>,
    allTeachers: List<Teacher>,
    onDismiss: () -> Unit,
    onTeacherSelected: (Teacher) -> Unit
) {
    // Filter out teachers already assigned to this subject
    val availableTeachers = allTeachers.filter { teacher ->
        !subjectTeachers.contains(SubjectTeacher(subjectId = subject.id, teacherId = teacher.user_id))
    }
    // The confirm slot is empty because choosing a teacher happens by tapping a row, not by a
    // confirm button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {  },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Add Teacher to Subject") },
        text = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (availableTeachers.isNotEmpty()) {
                    // Each teacher gets one full-width row, and the whole row is the click target,
                    // padded by 8dp.
                    availableTeachers.forEach { teacher ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onTeacherSelected(teacher) }
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = teacher.name,
                            )
                            // Because the row fills the width, this weighted spacer takes all
                            // leftover space and pushes the add icon to the right edge.
                            Spacer(modifier = Modifier.weight(1f))
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = "Add teacher",
                            )

                        }
                    }
                } else {
                    // Shown when every teacher is already assigned or allTeachers is empty,
                    // leaving Cancel as the only action.
                    Text(
                        text = "No teachers available",
                    )
                }
            }
        }
    )
}
