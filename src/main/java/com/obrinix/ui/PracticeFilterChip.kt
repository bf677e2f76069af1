/*
 * Renders horizontally scrolling rows of Material 3 filter chips for picking practice topics and
 * collections, with a Done check on chips that are selected. Both composables hold no state of
 * their own: they read a selection set kept by the caller, work out whether the "All" chip counts
 * as selected, and report taps through callbacks, so the caller must update the set for the chips
 * to change. Topic and collection labels are sorted alphabetically on every recomposition, and
 * duplicates in the input lists produce duplicate chips.
 */
package com.obrinix.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrinix.Padding
import com.obrinix.model.Subject
import com.obrinix.model.SubjectIcon

/**
 * Taps on the whole-subject chip pass subject.name to onSubjectToggle, while topic chips pass the
 * topic string to onTopicToggle.
 */
@Composable
fun FilterChipSection(
    subject: Subject,
    topics: List<String>,
    tempSelectedTopics: Set<String>,
    onTopicToggle: (String) -> Unit,
    onSubjectToggle: (String) -> Unit
) {
    // The isNotEmpty guard is needed because all() on an empty list returns true. Only the listed
    // topics are checked, so topics [A, B] with selection {A, B, C} gives true, and {A} gives
    // false.
    val subjectSolo = topics.isNotEmpty() && topics.all { topic -> topic in tempSelectedTopics }
    // The subject's own icon is shown only while the subject chip is unselected; once selected,
    // AnimatedContent swaps it for the Done check.
    val subjectIcon = SubjectIcon.fromId(subject.icon)
    Column(
        modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(Padding.small))
        // single row of chips: whole subject chip and its topic chips
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)

        ) {
            // Arrangement.spacedBy also adds its 8.dp gap after this spacer, so the first chip
            // sits Padding.small plus 8.dp from the edge once the row is scrolled fully left.
            Spacer(modifier = Modifier.width(Padding.small))
            // With no topics the subject chip is skipped, leaving only the two edge spacers in the
            // row.
            if (topics.isNotEmpty()) {
                // whole subject chip
                FilterChip(
                    selected = subjectSolo,
                    onClick = { onSubjectToggle(subject.name) },
                    label = { Text("All ${subject.name}") },
                    leadingIcon = {
                        AnimatedContent(
                            targetState = subjectSolo
                        ) { state ->
                            if (state) {
                                // deselect entire subject chip
                                Icon(
                                    Icons.Default.Done,
                                    contentDescription = "Deselect entire ${subject.name}",
                                    modifier = Modifier.size(AssistChipDefaults.IconSize)
                                )
                            } else {
                                // select entire subject chip
                                Icon(
                                    subjectIcon.imageVector,
                                    contentDescription = "Select entire ${subject.name}",
                                    modifier = Modifier.size(AssistChipDefaults.IconSize)
                                )
                            }
                        }
                    }
                )
            }
            // individual topic chips
            topics.sorted().forEach { topic ->
                val selected = topic in tempSelectedTopics
                // Each chip's selected state comes only from membership in tempSelectedTopics, so
                // toggling depends on the caller adding or removing that exact string.
                FilterChip(
                    selected = selected,
                    onClick = { onTopicToggle(topic) },
                    label = { Text(topic) },
                    leadingIcon = {
                        AnimatedVisibility(selected) {
                            // The check has no content description because the chip's selected
                            // flag already carries the state.
                            Icon(
                                Icons.Default.Done,
                                contentDescription = null,
                                modifier = Modifier.size(AssistChipDefaults.IconSize)
                            )
                        }
                    }
                )
            }
            // This trailing spacer mirrors the leading one so the last chip does not end flush
            // against the edge when scrolled fully right.
            Spacer(modifier = Modifier.width(Padding.small))
        }
        Spacer(modifier = Modifier.height(Padding.small))
    }
}

@Composable
fun CollectionFilterChipSection(
    availableCollections: List<String>,
    tempSelectedCollections: Set<String>,
    onCollectionToggle: (String) -> Unit,
    onAllCollectionsToggle: () -> Unit
) {
    // Compares only counts, not membership: with three collections available, a selection of three
    // gives true and a selection of two gives false. An empty availability list always gives
    // false.
    val allCollectionsSolo = availableCollections.isNotEmpty() && tempSelectedCollections.size == availableCollections.size

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the collection section has a title; the topic section starts directly with its chip
        // row.
        Text("Collections", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(Padding.small))
        // Collection filter chips
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The All Collections chip is always shown, even when availableCollections is empty.
            // Its callback takes no argument, so the caller decides how to select or clear all
            // collections.
            Spacer(modifier = Modifier.width(Padding.small))
            // All Collections chip
            FilterChip(
                selected = allCollectionsSolo,
                onClick = onAllCollectionsToggle,
                label = { Text("All Collections") },
                leadingIcon = {
                    AnimatedVisibility(allCollectionsSolo) {
                        Icon(
                            Icons.Default.Done,
                            contentDescription = null,
                            modifier = Modifier.size(AssistChipDefaults.IconSize)
                        )
                    }
                }
            )
            // Individual collection chips
            availableCollections.sorted().forEach { collection ->
                val selected = collection in tempSelectedCollections
                // A collection chip shows as selected only while its exact name is in
                // tempSelectedCollections.
                FilterChip(
                    selected = selected,
                    onClick = { onCollectionToggle(collection) },
                    label = { Text(collection) },
                    leadingIcon = {
                        AnimatedVisibility(selected) {
                            Icon(
                                Icons.Default.Done,
                                contentDescription = null,
                                modifier = Modifier.size(AssistChipDefaults.IconSize)
                            )
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.width(Padding.small))
        }
        Spacer(modifier = Modifier.height(Padding.small))
        // The divider closes only the collection section, separating it from whatever the caller
        // places below.
        HorizontalDivider()
    }
}
