/*
 * Builds the administration tab: a scrolling column with a courses section, a subjects section and
 * a paged users list, followed by the dialogs they open. All displayed data comes from one
 * AdminUiState collected from AdminViewModel, and every edit goes back to the view model through
 * lambdas rather than being changed here. The sections share no state with each other.
 * AdminTabContent owns the MutableState holders for dialog visibility and for the selected course,
 * subject and user, and passes them down. A section opens a dialog by writing into one of these
 * holders, and the dialogs, composed after the Scaffold, depend only on the holders and uiState.
 */
package com.obrinix.screen.tab

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.tab.Tab
import java.io.Serializable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.NoAccounts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.diamondedge.logging.logging
import com.obrinix.Padding
import com.obrinix.dialog.AboutUserDialog
import com.obrinix.dialog.AddSubjectToCourseDialog
import com.obrinix.dialog.AddTeacherToSubjectDialog
import com.obrinix.dialog.CreateCourseDialog
import com.obrinix.dialog.CreateSubjectDialog
import com.obrinix.ui.formatLastSignIn
import com.obrinix.model.AdminUiState
import com.obrinix.model.Course
import com.obrinix.model.Role
import com.obrinix.model.Subject
import com.obrinix.model.UserAccountDisplayInfo
import com.obrinix.ui.ConstrainedWidthContainer
import com.obrinix.ui.TeacherChip
import com.obrinix.viewmodel.AdminViewModel
import io.github.melmerex.vortex.koin.koinScreenModel

object AdminTab : Tab, Serializable {
    /**
     * LearnTab, PracticeTab, HomeTab and TeacherTab use indexes 0 to 3, and this tab takes 4.
     */
    override val index: UInt = 4u

    @Composable
    override fun Content() {
        AdminTabContent()
    }
}

@Composable
fun AdminTabContent() {
    // The logger is remembered so that one instance survives recompositions. It is used only when
    // a successful user update triggers a page re-fetch.
    val log = remember { logging("AdminTabUI") }
    val model = koinScreenModel<AdminViewModel>()
    val uiState by model.uiState.collectAsState() // Consolidated UI state flow

    // Dialog visibility states
    var showCreateCourseDialog = remember { mutableStateOf(false) }
    var showCreateSubjectDialog = remember { mutableStateOf(false) }
    var showAboutUserDialog = remember { mutableStateOf(false) }

    // Selected items for dialogs
    var selectedUser = remember { mutableStateOf<UserAccountDisplayInfo?>(null) }
    // A user is shown only when showAboutUserDialog is also raised. A non-null selectedSubject or
    // selectedCourse, by contrast, is itself what shows the add-teacher or add-subject dialog, and
    // setting it back to null closes that dialog.
    var selectedSubject = remember { mutableStateOf<Subject?>(null) }
    var selectedCourse = remember { mutableStateOf<Course?>(null) }

    Scaffold(topBar = {}, containerColor = Color.Transparent,
    ) { paddingValues ->
        ConstrainedWidthContainer(maxWidth = 800.dp, modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            // The whole panel scrolls as one plain column, so every course, subject and user row
            // is composed at once instead of lazily.
            Column(Modifier.verticalScroll(state = rememberScrollState()).padding(Padding.medium).fillMaxSize()) {

                // Deleting a course and removing a subject link are forwarded with ids only. The
                // cards change only when the view model publishes a new uiState.
                CoursesSection(
                    showCreateCourseDialog = showCreateCourseDialog,
                    uiState = uiState, // Pass consolidated state
                    selectedCourse = selectedCourse, // Pass selectedCourse MutableState directly
                    onDeleteCourse = { courseId -> model.deleteCourse(courseId) },
                    onRemoveSubject = { courseId, subjectId -> model.removeSubjectFromCourse(courseId, subjectId) }
                )
                HorizontalDivider(Modifier.padding(vertical = Padding.medium))

                SubjectsSection(
                    showCreateSubjectDialog = showCreateSubjectDialog,
                    uiState = uiState, // Pass consolidated state
                    selectedSubject = selectedSubject, // Pass selectedSubject MutableState directly
                    onDeleteSubject = { subjectId -> model.deleteSubject(subjectId) },
                    onRemoveTeacher = { subjectId, teacherId -> model.removeTeacherFromSubject(subjectId, teacherId) }
                )
                HorizontalDivider(Modifier.padding(vertical = Padding.medium))

                // Deletion goes through initiateDeleteUser, and paging goes through
                // loadPreviousUsersPage and loadNextUsersPage. The section keeps no page number of
                // its own and reads it from uiState.currentUserPage.
                UsersSection(
                    uiState = uiState, // Pass consolidated state
                    selectedUser = selectedUser, // Pass selectedUser MutableState directly
                    showAboutUserDialog = showAboutUserDialog, // Pass showAboutUserDialog MutableState directly
                    onDeleteUser = { userId -> model.initiateDeleteUser(userId) },
                    onPreviousPage = { model.loadPreviousUsersPage() },
                    onNextPage = { model.loadNextUsersPage() }
                )
            }
        }
    }

    // Dialogs
    if (showCreateCourseDialog.value) {
        // Both create dialogs are gated by their own Boolean flags. The header chips in the
        // sections set these flags to true, and dismissing or confirming sets them back to false.
        CreateCourseDialog(
            onDismiss = { showCreateCourseDialog.value = false },
            onConfirm = { courseName, description, tier, icon, coverImage ->
                model.createCourse(courseName, description, tier, icon, coverImage)
                showCreateCourseDialog.value = false // Close dialog after launching creation
            }
        )
    }

    if (showCreateSubjectDialog.value) {
        CreateSubjectDialog(
            onDismiss = { showCreateSubjectDialog.value = false },
            onConfirm = { name, description, icon ->
                model.createSubject(name, description, icon)
                showCreateSubjectDialog.value = false // Close dialog after launching creation
            }
        )
    }

    // The about dialog needs both the flag and a selected user, so a raised flag with a null
    // selectedUser shows nothing. A successful profile update re-fetches the current page, so the
    // row's name and role icon pick up the change.
    if (showAboutUserDialog.value) {
        selectedUser.value?.let { currentUserInfo ->
            AboutUserDialog(
                userAccountInfo = currentUserInfo,
                allCourses = uiState.courses,
                onDismiss = { showAboutUserDialog.value = false },
                onUserSuccessfullyUpdated = {
                    model.fetchUsersPage(uiState.currentUserPage) // Re-fetch the current page
                    log.i { "Admin user list refreshed after successful user profile update." }
                }
            )
        }
    }

    // The dialog receives every subject-teacher link and every teacher rather than a pre-filtered
    // list. Choosing a teacher sends the subject id and the teacher's user_id to the view model
    // and then clears the selection.
    selectedSubject.value?.let { currentSubject ->
        AddTeacherToSubjectDialog(
            subject = currentSubject,
            subjectTeachers = uiState.subjectTeachers, // All SubjectTeacher entries
            allTeachers = uiState.allTeachers, // All Teacher objects
            onDismiss = { selectedSubject.value = null },
            onTeacherSelected = { teacher ->
                model.addTeacherToSubject(currentSubject.id, teacher.user_id)
                selectedSubject.value = null // Close dialog
            }
        )
    }

    // Mirrors the teacher dialog for courses: every course-subject link and every subject are
    // passed in. A pick adds the link by course id and subject id and then resets selectedCourse.
    selectedCourse.value?.let { currentCourse ->
        AddSubjectToCourseDialog(
            course = currentCourse,
            courseSubjects = uiState.courseSubjects, // All CourseSubject entries
            allSubjects = uiState.allSubjects, // All Subject objects from ViewModel
            onDismiss = { selectedCourse.value = null },
            onSubjectSelected = { subject ->
                model.addSubjectToCourse(currentCourse.id, subject.id)
                selectedCourse.value = null // Close dialog
            }
        )
    }
}

/**
 * Shows a header with a chip that opens the create-course dialog, then one card per course in
 * uiState.courses. Tapping a card's header expands an area with the course description, its
 * subject chips and its student count.
 */
@Composable
private fun CoursesSection(
    showCreateCourseDialog: MutableState<Boolean>,
    uiState: AdminUiState,
    selectedCourse : MutableState<Course?>,
    onDeleteCourse: (String) -> Unit,
    onRemoveSubject: (courseId: String, subjectId: String) -> Unit
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Courses", modifier = Modifier.padding(start = Padding.medium))
        Spacer(Modifier.width(Padding.small))
        AssistChip(
            onClick = { showCreateCourseDialog.value = true },
            leadingIcon = { Icon(Icons.Filled.Add, contentDescription = "Add Course") }, // Icon for chip
            label = { Icon(Icons.Filled.Add, contentDescription = "Add Course") },
            modifier = Modifier.padding(end = Padding.small),
            enabled = true // Always enabled
        )
    }

    // For each course, the enrollments are filtered from the full enrollment list by course_id,
    // and that result gives both the student count and the delete guard. For example, a course
    // with three matching enrollments shows "Students: 3" and its delete button is disabled. Only
    // a course with no enrollments can be deleted here.
    uiState.courses.forEach { course ->
        val showSubjects = remember { mutableStateOf(false) }
        val courseEnrollment = uiState.enrollments.filter { it.course_id == course.id }

        Card(modifier = Modifier.padding(bottom = Padding.small).fillMaxWidth()) {
            // Tapping the header row flips showSubjects, which drives the AnimatedVisibility
            // below. Each card remembers its own flag, so courses expand independently.
            Row( Modifier.clickable { showSubjects.value = !showSubjects.value }
                .fillMaxWidth()
                .padding( Padding.small)
                .padding(start = Padding.small),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the course name and its tier enum name separated by a middle dot. The
                // weight lets the text fill the space beside the delete button.
                Text("${course.courseName} · ${course.tier.name}", modifier = Modifier.weight(1f))
                IconButton(
                    onClick = { onDeleteCourse(course.id) },
                    enabled = courseEnrollment.isEmpty()
                ) {
                    Icon(Icons.Filled.Delete, "Delete course")
                }
            }

            AnimatedVisibility(visible = showSubjects.value) {
                Column( Modifier.padding(Padding.small).padding(start = Padding.small)) {
                    Text(course.description ?: "No description provided")

                    HorizontalDivider(Modifier.padding(vertical = Padding.small))

                    Text("Subjects")
                    FlowRow {
                        // Setting selectedCourse to this course is what makes AdminTabContent show
                        // the add-subject dialog.
                        AssistChip(
                            onClick = { selectedCourse.value = course },
                            leadingIcon = { Icon(Icons.Filled.Add, contentDescription = "Add Course") }, // Icon for chip
                            label = { Icon(Icons.Filled.Add, contentDescription = "Add Subject")  },
                            modifier = Modifier.padding(end = Padding.small),
                            enabled = true
                        )
                        // Only links whose courseId matches this course are shown. The label is
                        // the subject's name from allSubjects, or the raw subjectId when no loaded
                        // subject has that id. Removing a chip passes the course id and the link's
                        // subjectId.
                        uiState.courseSubjects
                            .filter { it.courseId == course.id }
                            .forEach { subject ->
                                val subjectName = uiState.allSubjects.firstOrNull { it.id == subject.subjectId }?.name
                                    ?: subject.subjectId
                                TeacherChip( // Still a "TeacherChip" but represents subject
                                    modifier = Modifier.padding(end = Padding.small),
                                    teacherName = subjectName,
                                    onRemove = { onRemoveSubject(course.id, subject.subjectId) }
                                )
                            }
                    }
                    HorizontalDivider(Modifier.padding(vertical = Padding.small))
                    FlowRow {
                        Text("Students: ${courseEnrollment.size}")
                    }
                }
            }
        }
    }

}

/**
 * Uses the same layout as the courses section, but for uiState.allSubjects. A header chip opens
 * the create-subject dialog, and each card expands to show the subject's teachers as removable
 * chips, next to a chip that selects the subject for the add-teacher dialog.
 */
@Composable
private fun SubjectsSection(
    showCreateSubjectDialog: MutableState<Boolean>,
    uiState: AdminUiState,
    selectedSubject:MutableState<Subject?>,
    onDeleteSubject: (String) -> Unit,
    onRemoveTeacher: (subjectId: String, teacherId: String) -> Unit
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Subjects", modifier = Modifier.padding(start = Padding.medium))
        Spacer(Modifier.width(Padding.small))
        AssistChip(
            onClick = { showCreateSubjectDialog.value = true },
            leadingIcon = { Icon(Icons.Filled.Add, contentDescription = "Add Subject") }, // Icon for chip
            label = { Icon(Icons.Filled.Add, contentDescription = "Add Subject") },
            modifier = Modifier.padding(end = Padding.small),
            enabled = true // Always enabled
        )
    }
    Column( verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        uiState.allSubjects.forEach { subject ->
            val isAccordionOpen = remember { mutableStateOf(false) }
            Card(modifier = Modifier.fillMaxWidth().padding(bottom = Padding.small)) {
                // Each subject card keeps its own expansion flag, which is toggled by tapping the
                // header row.
                Row(Modifier.clickable { isAccordionOpen.value = !isAccordionOpen.value }
                    .fillMaxWidth()
                    .padding(Padding.small)
                    .padding(start = Padding.small),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(subject.name, modifier = Modifier.weight(1f))
                    // Course deletion is blocked while enrollments exist, but subject deletion is
                    // not gated on any links. The id goes straight to the view model.
                    IconButton(
                        onClick = { onDeleteSubject(subject.id) },
                        enabled = true // Always enabled
                    ) {
                        Icon(Icons.Filled.Delete, "Delete subject")
                    }
                }
                AnimatedVisibility(visible = isAccordionOpen.value) {
                    Column( Modifier.padding(Padding.small).padding(start = Padding.small)) {
                        Text("Teachers")
                        FlowRow {
                            // Selecting the subject here makes AdminTabContent show the
                            // add-teacher dialog, which clears selectedSubject again on dismiss or
                            // pick.
                            AssistChip(
                                onClick = { selectedSubject.value = subject },
                                leadingIcon = { Icon(Icons.Filled.Add, contentDescription = "Add Teacher") }, // Icon for chip
                                label = { Icon(Icons.Filled.Add, contentDescription = "Add Teacher")  },
                                modifier = Modifier.padding(end=Padding.small),
                                enabled = true // Always enabled
                            )
                            // Teacher links are filtered by subjectId and matched against
                            // allTeachers by user_id. When no teacher matches, the label is the
                            // first five characters of teacherId followed by ".. Not Teacher", so
                            // an id such as abcdef123 reads "abcde.. Not Teacher". Such a link can
                            // still be removed like any other.
                            uiState.subjectTeachers
                                .filter { it.subjectId == subject.id }
                                .forEach { teacherLink ->
                                    val teacherName = uiState.allTeachers.firstOrNull { it.user_id == teacherLink.teacherId }?.name
                                        ?: "${teacherLink.teacherId.take(5)}.. Not Teacher"
                                    TeacherChip(
                                        modifier = Modifier.padding(end=Padding.small),
                                        teacherName = teacherName,
                                        onRemove = { onRemoveTeacher(subject.id, teacherLink.teacherId)}
                                    )
                                }
                        }
                    }
                }
            }
        }
    }
    Text("BTW Changing a Teacher to a Student should also remove them from the Subject-Teacher table. But it doesn't (yet)",
        modifier = Modifier.padding(start = Padding.medium)) // Left aligned
}

/**
 * Lists one row per entry in uiState.usersDisplayInfo, with a role icon, name, email and last
 * sign-in time, then the paging arrows. Rows for users with a profile open the about dialog, while
 * rows without a profile offer deletion instead.
 */
@Composable
private fun UsersSection(
    uiState: AdminUiState,
    selectedUser: MutableState<UserAccountDisplayInfo?>,
    showAboutUserDialog: MutableState<Boolean>,
    onDeleteUser: (String) -> Unit,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit
) {
    val log = logging("AdminTab UsersSection")

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val searchQueryString = remember { mutableStateOf("") }
        TextField(
            value = searchQueryString.value,
            modifier = Modifier.weight(1f),
            onValueChange = { searchQueryString.value = it },
            label = { Text("Search users") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = "Search") },
        )
    }
    Spacer(Modifier.height(Padding.small))

    // The spinner replaces the list only while users are loading and none are present. When a page
    // is already loaded, a reload keeps the old rows on screen, and only the paging buttons below
    // react, through isLoadingUsers.
    if (uiState.isLoadingUsers && uiState.usersDisplayInfo.isEmpty()) {
        // Show a loading indicator if it's the initial load or no users are present
        Box(modifier = Modifier.fillMaxWidth().padding(Padding.medium), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        uiState.usersDisplayInfo.forEach { userDisplayInfo ->
            val authUser = userDisplayInfo.authUser
            val profile = userDisplayInfo.profile
            val hasProfile = profile != null

            // Clicking is enabled only for users with a profile. A click stores this entry in
            // selectedUser and raises showAboutUserDialog, which AdminTabContent reads to show the
            // about dialog.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = hasProfile) {
                        if (hasProfile) {
                            selectedUser.value = userDisplayInfo // Directly set MutableState
                            showAboutUserDialog.value = true
                            log.i { "Clicked user: ${profile?.name ?: authUser.email}" }
                        }
                    }
                    .padding(Padding.small),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Determine icon based on role
                val icon = when (profile?.role) {
                    Role.STUDENT -> Icons.Filled.Person
                    Role.TEACHER -> Icons.Filled.School
                    Role.ADMIN -> Icons.Filled.Settings
                    // EXSTUDENT reuses the student icon, so only the content description tells the
                    // two roles apart.
                    Role.EXSTUDENT -> Icons.Filled.Person
                    null -> Icons.Filled.NoAccounts // No profile or role
                }

                Icon(
                    imageVector = icon,
                    contentDescription = "User Role: ${profile?.role?.name ?: "No Profile"}",
                    modifier = Modifier.padding(end = Padding.medium)
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = profile?.name ?: "No Profile Name", // Fallback text if profile null
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = authUser.email ?: "No Email",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // lastSignInAt is formatted by formatLastSignIn when present. A user with no
                // recorded sign-in shows "Never".
                Text(
                    modifier = Modifier.padding(horizontal = Padding.small),
                    text = authUser.lastSignInAt?.let { formatLastSignIn(it) } ?: "Never",
                    style = MaterialTheme.typography.bodySmall
                )
                if (!hasProfile) { // Only show delete button if no profile exists -> user is unattached
                    IconButton(
                        onClick = { onDeleteUser(authUser.id) },
                        modifier = Modifier.size(36.dp),
                        enabled = true // Always enabled
                    ) {
                        Icon(Icons.Filled.PersonRemove, "Delete user")
                    }
                } // No else. We don't delete attached users.
            }
            HorizontalDivider()
        }
    }

    // Pagination controls
    Row(
        Modifier.fillMaxWidth().padding(top = Padding.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back is allowed from page index 1 upward, and forward only while uiState says more users
        // can be loaded. Both buttons are disabled during any user load, so a second page request
        // cannot be started from here mid-load.
        IconButton(
            onClick = onPreviousPage,
            enabled = uiState.currentUserPage > 0 && !uiState.isLoadingUsers
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous Page")
        }
        Text("Page ${uiState.currentUserPage + 1}" ) // +1 for 1-indexed display
        IconButton(
            onClick = onNextPage,
            enabled = uiState.canLoadMoreUsers && !uiState.isLoadingUsers
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next Page")
        }
    }
}
