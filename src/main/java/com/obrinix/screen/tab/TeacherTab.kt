/*
 * Builds the teacher tab: a form for planning a lesson, with a subject dropdown, title,
 * description, date, time, duration and meeting link, plus date and time picker dialogs. Every
 * form value is a mutable property on TeacherViewModel, and each field writes straight back to it,
 * so the view model holds the whole draft and planLesson is called without arguments. The current
 * user profile is copied into the view model on every composition before the form decides whether
 * to show. The two pickers are controlled by local Boolean states and write their formatted
 * results into the same view model fields the text inputs use.
 */
package com.obrinix.screen.tab

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.tab.Tab
import java.io.Serializable
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obrinix.LocalSnackbarHostState
import com.obrinix.Padding
import com.obrinix.dialog.DatePickerModal
import com.obrinix.dialog.TimeInputModal
import com.obrinix.ui.formatDate
import com.obrinix.ui.formatTime
import com.obrinix.ui.LocalUserProfile
import com.obrinix.viewmodel.TeacherViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.LocalNavigator
import kotlinx.coroutines.launch

object TeacherTab : Tab, Serializable {
    override val index: UInt = 3u

    @Composable
    override fun Content() {
        TeacherTabContent()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeacherTabContent() {
    val model = koinScreenModel<TeacherViewModel>()
    val navigator = LocalNavigator.current
    val scope = rememberCoroutineScope()
    val snackbarHost = LocalSnackbarHostState.current
    // The date and time dialogs are controlled by local flags, not view model state, so these
    // flags reset whenever this composable leaves composition.
    val showDatePicker = remember { mutableStateOf(false) }
    val showTimePicker = remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // This flag tracks whether the subject menu is open. The field toggles it, and picking a
    // subject or dismissing the menu closes it.
    var showDropdown by remember { mutableStateOf(false) }

    val myUserProfile = LocalUserProfile.current
    // The profile is assigned during composition, so the view model holds the profile from the
    // latest recomposition. The AnimatedContent below reads it back from the model.
    model.profile = myUserProfile

    Scaffold(
        topBar = {},
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(Padding.small)
                .fillMaxSize()
        ) {
            // Switches with an animation between the form and a plain message, depending on
            // whether a profile is present.
            AnimatedContent(model.profile != null) { isLoggedIn ->
                if (isLoggedIn) {
                    Column(
                        modifier = Modifier.padding(Padding.small),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "Plan a Lesson",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Dropdown for Subject Selection
                        ExposedDropdownMenuBox(
                            expanded = showDropdown,
                            onExpandedChange = { showDropdown = !showDropdown },
                            content = {
                                OutlinedTextField(
                                    modifier = Modifier
                                        .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                                        .fillMaxWidth(),
                                    value = model.selectedSubject?.name ?: "",
                                    onValueChange = {},
                                    label = { Text("Subject") },
                                    trailingIcon = {
                                        ExposedDropdownMenuDefaults.TrailingIcon(
                                            expanded = showDropdown
                                        )
                                    },
                                    readOnly = true,
                                )

                                ExposedDropdownMenu(
                                    expanded = showDropdown,
                                    onDismissRequest = { showDropdown = false }
                                ) {
                                    // Each subject in model.subjects becomes a menu item. Picking
                                    // one stores it as selectedSubject and closes the menu, and
                                    // the read-only field above shows its name, or an empty string
                                    // when none is chosen.
                                    model.subjects.forEach { subject ->
                                        DropdownMenuItem(
                                            text = { Text(subject.name) },
                                            onClick = {
                                                model.selectedSubject = subject
                                                showDropdown = false
                                            }
                                        )
                                    }
                                }
                            },
                        )
                        Spacer(Modifier.height(Padding.small))
                        // Title and description are stored exactly as typed, with no checks here.
                        // Neither is required to enable the Plan button.
                        OutlinedTextField(
                            value = model.lessonTitle,
                            onValueChange = { model.lessonTitle = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Lesson Title") },
                        )
                        Spacer(Modifier.height(Padding.small))
                        OutlinedTextField(
                            value = model.lessonDescription,
                            onValueChange = { model.lessonDescription = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(150.dp),
                            label = { Text("Lesson Description") },
                        )
                        Spacer(Modifier.height(Padding.small))
                        Row {
                            // The date can be typed directly or set with the calendar button,
                            // which opens DatePickerModal. Both paths write model.lessonDate, so a
                            // later pick overwrites typed text.
                            OutlinedTextField(
                                value = model.lessonDate,
                                onValueChange = { model.lessonDate = it },
                                label = { Text("Date") },
                                trailingIcon = {
                                    IconButton(
                                        onClick = { showDatePicker.value = true }
                                    ) {
                                        Icon(Icons.Default.DateRange, contentDescription = "Pick date")
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(Padding.small))
                            // The time works the same way: typing and TimeInputModal both write
                            // model.lessonTime.
                            OutlinedTextField(
                                value = model.lessonTime,
                                onValueChange = { model.lessonTime = it },
                                label = { Text("Time") },
                                trailingIcon = {
                                    IconButton(
                                        onClick = { showTimePicker.value = true }
                                    ) {
                                        Icon(Icons.Default.Schedule, contentDescription = "Pick time")
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Spacer(Modifier.height(Padding.small))
                        Row(Modifier.fillMaxWidth()) {
                            // Duration and meeting link are free text and, like the title, play no
                            // part in the enablement check below.
                            OutlinedTextField(
                                value = model.lessonDuration,
                                onValueChange = { model.lessonDuration = it },
                                modifier = Modifier.weight(1f),
                                label = { Text("Duration") },
                            )
                            Spacer(Modifier.width(Padding.small))
                            OutlinedTextField(
                                value = model.googleMeetLink,
                                onValueChange = { model.googleMeetLink = it },
                                modifier = Modifier.weight(1f),
                                label = { Text("Google Meet Link") },
                            )
                        }
                        Spacer(Modifier.height(Padding.small))
                        // The Plan button needs no plan in progress, a chosen subject, and a
                        // non-empty date and time. For example, a filled form with an empty time
                        // keeps the button disabled. A null date or time counts the same as an
                        // empty one.
                        val isValidData = !model.planningLessonInProgress && model.selectedSubject != null &&
                                !model.lessonDate.isNullOrEmpty() && !model.lessonTime.isNullOrEmpty()
                        Button(
                            onClick = {
                                try {
                                    // planLesson runs inside the click handler. An
                                    // IllegalStateException it throws synchronously becomes a
                                    // snackbar message, with a fixed fallback text when the
                                    // exception has no message. Other exception types are not
                                    // caught here.
                                    model.planLesson()
                                } catch (e: IllegalStateException) {
                                    scope.launch { model.snackbarManager.sendMessage(e.message ?: "Failure creating lesson") }
                                }
                            },
                            modifier = Modifier.align(Alignment.End),
                            enabled = isValidData,
                        ) {
                            Text("Plan")
                        }
                        // The error text and the success text come from separate view model
                        // properties, and each is shown independently of the other.
                        model.planningLessonError?.let {
                            Text(
                                text = it,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        if (model.planningLessonSuccess) {
                            Text(
                                text = "Lesson planned successfully",
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                } else {
                    Text("User profile is null")
                }
            }
        }
    }

    // Date Picker Dialog
    if (showDatePicker.value) {
        // A null date from the picker leaves lessonDate unchanged but still closes the dialog. A
        // non-null date is formatted with formatDate before being stored.
        DatePickerModal(
            onDateSelected = { selectedDate ->
                selectedDate?.let { model.lessonDate = it.formatDate() }
                showDatePicker.value = false
            },
            onDismiss = { showDatePicker.value = false }
        )
    }

    // Time Picker Dialog
    if (showTimePicker.value) {
        // The confirmed time is formatted with formatTime and replaces lessonTime, and the dialog
        // then closes.
        TimeInputModal(
            onConfirm = { selectedTime ->
                model.lessonTime = selectedTime.formatTime()
                showTimePicker.value = false
            },
            onDismiss = { showTimePicker.value = false }
        )
    }
}
