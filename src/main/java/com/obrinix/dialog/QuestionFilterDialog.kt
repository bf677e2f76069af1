/*
 * Shows a full-screen filter dialog that draws subjects, their topics and collections as chip
 * sections, with a close button and an Apply button. It holds no selection state of its own: the
 * current selections come in as sets and every toggle, dismiss or apply goes straight to a caller
 * callback, so the caller must update the sets for chips to change on recomposition.
 */
package com.obrinix.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.obrinix.Padding
import com.obrinix.composeapp.generated.resources.Res
import com.obrinix.composeapp.generated.resources.close_cd
import com.obrinix.composeapp.generated.resources.ic_close
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import com.obrinix.model.Subject
import com.obrinix.ui.CollectionFilterChipSection
import com.obrinix.ui.FilterChipSection

/**
 * Topics are looked up by subject name in availableTopics, so each subject's key there must match
 * its name exactly.
 */
@Composable
fun QuestionFilterDialog(
    availableTopics: Map<String, List<String>>,
    availableSubjects: List<Subject>,
    tempSelectedTopics: Set<String>,
    availableCollections: List<String>,
    tempSelectedCollections: Set<String>,
    onDismiss: () -> Unit,
    onTopicToggle: (String) -> Unit,
    onSubjectToggle: (String) -> Unit,
    onCollectionToggle: (String) -> Unit,
    onAllCollectionsToggle: () -> Unit,
    onApply: () -> Unit
) {
    // Setting usePlatformDefaultWidth to false lets the Surface below fill the whole window
    // instead of the platform's narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The Box lets the close button sit in the top-right corner above the same space the
            // content column uses.
            Box {
                // The close button and an outside or back dismissal both call onDismiss, so they
                // behave the same.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(Padding.small)
                ) {
                    Image(
                        painter = painterResource(Res.drawable.ic_close),
                        contentDescription = stringResource(Res.string.close_cd),
                        modifier = Modifier.size(24.dp)
                    )
                }
                // The 48 dp top padding keeps the title below the 24 dp close icon and its
                // padding.
                Column(
                    modifier = Modifier
                        .padding(top = 48.dp, bottom = 16.dp)
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Filter Questions", modifier = Modifier.padding(Padding.medium), style = MaterialTheme.typography.titleLarge)
                    Spacer(modifier = Modifier.height(Padding.medium))

                    // weight(1f) gives the scrolling area only the height left after the title and
                    // Apply button, so long chip lists scroll while the button stays on screen.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A subject with no entry in availableTopics gets an empty list; for
                        // example, with topics only under "Math", a "Physics" subject still shows
                        // but has no topics. Topics under a key that matches no subject are never
                        // shown.
                        availableSubjects.forEach { s ->
                            val topicsForSubject = availableTopics[s.name] ?: emptyList()
                            FilterChipSection(
                                subject = s,
                                topics = topicsForSubject,
                                tempSelectedTopics = tempSelectedTopics,
                                onTopicToggle = onTopicToggle,
                                onSubjectToggle = onSubjectToggle
                            )
                            Spacer(modifier = Modifier.height(Padding.small))
                        }

                        Spacer(modifier = Modifier.height(Padding.medium))

                        // Collections are listed once, after all subject sections, with their own
                        // toggle and all-toggle callbacks.
                        CollectionFilterChipSection(
                            availableCollections = availableCollections,
                            tempSelectedCollections = tempSelectedCollections,
                            onCollectionToggle = onCollectionToggle,
                            onAllCollectionsToggle = onAllCollectionsToggle
                        )
                        Spacer(modifier = Modifier.height(Padding.medium))
                    }

                    // Apply calls only onApply and not onDismiss, so closing the dialog afterwards
                    // is left to whoever handles onApply.
                    Button(
                        onClick = onApply,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = Padding.medium)
                    ) {
                        Text("Apply")
                    }
                }
            }
        }
    }
}
