/*
 * Dialog listing the courses that can still be chosen. It shows a progress bar while loading, a
 * message when the list is empty, and otherwise a scrollable list whose rows come from
 * EnrollCourseItem. The two helpers below render a row's headline and its supporting text.
 */
package com.obrinix.dialog

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrinix.model.Course

/**
 * Lists the courses a user can still be enrolled in; tapping one hands it to onEnroll.
 */
@Composable
fun EnrollCourseDialog(
    availableCourses: List<Course>,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onEnroll: (Course) -> Unit
) {
    // Rebuilt only when the course list or the callback changes, so recompositions reuse the same
    // row renderer; passing a new onEnroll lambda on every recomposition would rebuild it each
    // time.
    val item = remember(availableCourses, onEnroll) { EnrollCourseItem(availableCourses, onEnroll) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Enroll in Course") },
        text = {
            when {
                // Loading is checked first, so an empty list that is still loading shows the bar
                // rather than the message; the list itself is capped at 400 dp tall and scrolls
                // past that.
                isLoading -> LinearProgressIndicator()
                availableCourses.isEmpty() -> Text("No other courses")
                else -> LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    items(availableCourses.size) { index -> item(this, index) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
internal fun EnrollCourseHeadline(course: Course) {
    // Reads as the course name, a middle dot, then the tier's enum name.
    Text("${course.courseName} · ${course.tier.name}")
}

@Composable
internal fun EnrollCourseSupporting(course: Course) {
    Text(course.description ?: "No description provided")
}
