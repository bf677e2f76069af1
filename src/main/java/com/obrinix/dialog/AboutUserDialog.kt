/*
 * Shows an editable dialog for one user account: name, avatar URL, role, course enrollments and
 * read-only account dates. All of this state lives in AboutUserViewModel, and the composable only
 * renders its uiState flow and forwards each user action to a view-model method. The view model is
 * seeded from the passed user and course list whenever either argument changes. After a save it
 * raises shouldDismiss, which the dialog turns into the success callback, the dismiss callback and
 * a reset of the signal, in that order. Enrolling opens a second dialog on top, driven by the same
 * state.
 */
package com.obrinix.dialog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obrinix.Padding
import com.obrinix.ui.formatAbsoluteDate
import com.obrinix.ui.formatLastSignIn
import com.obrinix.model.Course
import com.obrinix.model.Role
import com.obrinix.model.UserAccountDisplayInfo
import com.obrinix.viewmodel.AboutUserViewModel
import io.github.melmerex.vortex.koin.koinScreenModel

/**
 * Renders the dialog for userAccountInfo; allCourses is handed to the view model, which derives
 * the enrollable courses from it. onUserSuccessfullyUpdated runs after a full save and after an
 * inline name save, but only a full save also closes the dialog.
 */
@Composable
fun AboutUserDialog(
    userAccountInfo: UserAccountDisplayInfo,
    allCourses: List<Course>,
    onDismiss: () -> Unit,
    onUserSuccessfullyUpdated: () -> Unit
) {
    val viewModel = koinScreenModel<AboutUserViewModel>()
    // Keyed on both arguments, so a different user or a new course list reseeds the view model,
    // while plain recompositions with the same values do not reset edits in progress.
    LaunchedEffect(userAccountInfo, allCourses) {
        viewModel.initializeWithUser(userAccountInfo, allCourses)
    }
    val uiState by viewModel.uiState.collectAsState()

    // The effect restarts only when the key changes. Resetting the signal last returns it to
    // false, so a later save can flip it to true and fire again. Without the reset, a second true
    // would match the old key and nothing would happen.
    LaunchedEffect(uiState.shouldDismiss) {
        if (uiState.shouldDismiss) {
            onUserSuccessfullyUpdated()
            onDismiss()
            viewModel.resetDismissSignal()
        }
    }

    // Back press, outside tap and Cancel all call onDismiss directly, so edits held in the view
    // model are dropped without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { viewModel.saveChanges() },
                enabled = !uiState.isUpdating
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The title swaps between a text field and static text according to isEditingName,
                // so the name is edited in place rather than in the body.
                if (uiState.isEditingName) {
                    OutlinedTextField(
                        value = uiState.editableName,
                        onValueChange = { viewModel.onNameChanged(it) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Name") }
                    )
                    // Saves only the name and keeps the dialog open; the callback is passed along
                    // so the caller can refresh its list after the inline update.
                    IconButton(onClick = { viewModel.saveNameInline(onUserSuccessfullyUpdated) }) {
                        Icon(Icons.Default.Check, contentDescription = "Save name")
                    }
                } else {
                    Text(
                        text = uiState.currentName,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge
                    )
                    IconButton(onClick = { viewModel.startNameEditing() }) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit name")
                    }
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(Padding.small),
                horizontalAlignment = Alignment.Start
            ) {

                OutlinedTextField(
                    value = uiState.editableAvatarUrl,
                    onValueChange = { viewModel.onAvatarUrlChanged(it) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Avatar URL") }
                )

                // The menu's open state is local UI state rather than view-model state, so it
                // resets whenever this dialog leaves composition.
                var expanded by remember { mutableStateOf(false) }
                // Built once per composition; the menu lists every Role entry in declaration
                // order.
                val roles = remember { Role.entries.toList() }

                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    // The read-only field is only the anchor. PrimaryNotEditable makes a tap open
                    // the menu instead of the keyboard, and the shown text always comes from
                    // uiState.selectedRole.
                    OutlinedTextField(
                        value = uiState.selectedRole.name,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Role") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                        modifier = Modifier
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth()
                    )

                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // Picking a role updates the view model and closes the menu. The field
                        // then shows the new role after the next uiState emission.
                        roles.forEach { role ->
                            DropdownMenuItem(
                                text = { Text(role.name) },
                                onClick = {
                                    viewModel.onRoleSelected(role)
                                    expanded = false
                                }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(Padding.medium))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Enrollments", style = MaterialTheme.typography.titleMedium)
                    AssistChip(
                        onClick = { viewModel.openEnrollCourseDialog() },
                        label = {
                            Text("Enroll")
                        },
                        leadingIcon = {
                            Icon(Icons.Default.Add, contentDescription = null)
                        }
                    )
                }

                // Exactly one of three states shows: a spinner while loading, a message when the
                // list is empty, or a scrollable row of chips.
                if (uiState.isLoadingEnrollments) {
                    CircularProgressIndicator(modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.CenterHorizontally))
                } else if (uiState.userEnrollments.isEmpty()) {
                    Text("Not enrollments")
                } else {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Padding.small),
                        verticalAlignment = Alignment.Top
                    ) {
                        // showFullDate is remembered by position inside the loop, not by
                        // enrollment. If the list is reordered, a toggled chip's state can stay at
                        // its old slot.
                        uiState.userEnrollments.forEach { enrollmentDisplay ->
                            var showFullDate by remember { mutableStateOf(false) }

                            InputChip(
                                selected = false,
                                onClick = { showFullDate = !showFullDate },
                                label = {
                                    val dateText = if (showFullDate) {
                                        // Tapping a chip flips enrolled_at between the
                                        // formatLastSignIn form and the absolute date; selected
                                        // stays false, so the chip never looks selected.
                                        formatLastSignIn(enrollmentDisplay.enrollment.enrolled_at)
                                    } else {
                                        formatAbsoluteDate(enrollmentDisplay.enrollment.enrolled_at)
                                    }
                                    Text(text = "${enrollmentDisplay.courseName} ($dateText)")
                                }
                            )
                        }
                    }
                }

                // Any null date or email shows as "N/A" instead of an empty row.
                InfoRow(Icons.Default.Email, "Email", uiState.email ?: "N/A")
                InfoRow(Icons.Default.Password, "Last sign in", uiState.lastSignInAt ?: "N/A")
                InfoRow(Icons.Default.HowToReg, "Profile created", uiState.profileCreatedAt ?: "N/A")
                InfoRow(Icons.Default.Person, "Account created", uiState.accountCreatedAt ?: "N/A")

                // The bar shows for the whole save, and any updateError text below it comes from
                // the view model.
                if (uiState.isUpdating) {
                    Spacer(Modifier.height(Padding.small))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                uiState.updateError?.let {
                    Spacer(Modifier.height(Padding.small))
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
    )

    // It is composed after the AlertDialog, so it appears above it. Only the chosen course's id
    // goes to the view model, which also owns closing this dialog.
    if (uiState.showEnrollCourseDialog) {
        EnrollCourseDialog(
            availableCourses = uiState.availableCoursesForEnrollment,
            isLoading = uiState.isEnrollingInCourse,
            onDismiss = { viewModel.closeEnrollCourseDialog() },
            onEnroll = { courseToEnroll ->
                viewModel.enrollUserInCourse(courseToEnroll.id)
            }
        )
    }

}

/**
 * Shows one labelled value. The label is used only as the icon's content description, so the value
 * is the only visible text.
 */
@Composable
private fun InfoRow(icon: ImageVector, label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        Icon(icon, contentDescription = label)
        Spacer(Modifier.width(Padding.small))
        Text(value)
    }
}
