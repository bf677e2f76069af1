/*
 * Renders one quiz question: its prompt, a tappable card for each shuffled choice, and a bottom
 * bar holding either a Check button or the general explanation. Selection, checked status and
 * choice order all come from the caller's QuestionDisplayState. The composable only reports taps
 * through onAnswerSelected and onCheck and never changes that state itself. Before checking,
 * tapping a card reports its index; after checking, cards are colored by correctness and a tap
 * toggles that choice's own explanation. Only the expansion of explanations is kept here as
 * remembered local state.
 */
package com.obrinix.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.diamondedge.logging.logging
import com.obrinix.Padding
import com.obrinix.model.Question
import com.obrinix.model.QuestionDisplayState
import com.obrinix.ui.theme.themedSemanticColors

/**
 * The index passed to onAnswerSelected is a position in shuffledChoices, not in the question's own
 * choice order, so the caller must resolve it against that same shuffled list.
 */
@Composable
fun QuestionContent(
    question: Question,
    state: QuestionDisplayState?,
    onAnswerSelected: (Int) -> Unit,
    onCheck: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null state falls back to whatever a default-constructed QuestionDisplayState holds, so the
    // layout can render before the caller has state ready.
    val safeState = state ?: QuestionDisplayState()
    val isChecked = safeState.isChecked
    val selectedIndices = safeState.selectedAnswerIndices
    val choices = safeState.shuffledChoices

    // General explanation expansion state
    var expanded by remember { mutableStateOf(false) }
    // Set by the general explanation Text's onTextLayout callback; it stays null until that Text
    // is first laid out, which happens only once the question is checked and has a general
    // explanation.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    // True when the two-line clamp cut the text off; once expanded, maxLines is unlimited, so this
    // turns false again.
    val isOverflowing by remember { derivedStateOf { textLayoutResult?.didOverflowHeight ?: false } }
    // Expanded is ORed in so the text can still be collapsed after expanding: a five-line
    // explanation starts clamped (overflowing, clickable), a tap expands it (not overflowing, but
    // expanded keeps it clickable), and another tap clamps it again.
    val isClickable by remember { derivedStateOf { isOverflowing || expanded } }

    // Log when the question, check state or selection changes
    LaunchedEffect(question.id, isChecked, selectedIndices) {
        // Runs on first composition and whenever one of the three keys changes, not on every
        // recomposition.
        logging("PRACTICE_UI").info { "Recomposing QuestionContent for ${question.id}" }
    }

    // Supplies the successContainer and errorContainer colors used for checked cards.
    val extendedColors = themedSemanticColors()

    Column(
        modifier = modifier
            .padding(16.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Main Content Area
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(Padding.small),
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(32.dp))
            Text(
                question.questionText,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(16.dp))
            // A weighted spacer in the full-height column takes all leftover height, so the
            // choices and bottom controls sit at the bottom with the prompt at the top.
            Spacer(modifier = Modifier.weight(1f))
            choices.forEachIndexed { index, choice ->
                val isSelected = selectedIndices.contains(index)

                // Whether the explanation for this specific choice is shown
                val showExplanation = remember { mutableStateOf(false) }

                // The first matching branch wins. For example, checked, selected and wrong gives
                // errorContainer; checked, unselected and correct gives secondaryContainer;
                // checked, unselected and wrong falls through to surfaceContainerLow.
                val containerColor = when {
                    !isChecked && isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                    isChecked && isSelected && choice.isCorrect -> extendedColors.successContainer
                    isChecked && isSelected && !choice.isCorrect -> extendedColors.errorContainer
                    isChecked && !isSelected && choice.isCorrect -> MaterialTheme.colorScheme.secondaryContainer// visual feedback for missed correct answer
                    else -> MaterialTheme.colorScheme.surfaceContainerLow
                }

                val shape = MaterialTheme.shapes.medium
                // The background is already drawn with the shape; clip then bounds the ripple from
                // clickable to the same rounded outline.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(color = containerColor, shape = shape)
                        .clip(shape)
                        .clickable {
                            // Whether a tap adds, removes or replaces a selection is decided by
                            // the caller, not here.
                            if (!isChecked) {
                                onAnswerSelected(index)
                            } else {
                                // If explanation exists, toggle it
                                if (choice.explanation != null) {
                                    showExplanation.value = !showExplanation.value
                                }
                            }
                        }
                        .padding(Padding.small),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text(choice.text, style = MaterialTheme.typography.bodyLarge)
                        }
                        // Individual Explanation Tag, shown once checked and toggled by the user
                        if (!choice.explanation.isNullOrEmpty()) {
                            // Both conditions are needed because showExplanation can only be
                            // toggled after checking, and the card must hide again if isChecked
                            // turns false.
                            AnimatedVisibility(visible = isChecked && showExplanation.value) {
                                Spacer(Modifier.height(Padding.micro))
                                Text(
                                    choice.explanation,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(Padding.small))
            HorizontalDivider()

            // Bottom Controls
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min=48.dp), // Fixed min height to reserve space even when empty
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Control Button / Explanation Display

                // General explanation text
                val generalExplanation = question.generalExplanation

                // Check is disabled until at least one choice is selected.
                if (!isChecked) {
                    Button(
                        onClick = { onCheck() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectedIndices.isNotEmpty()
                    ) {
                        Text("Check")
                    }
                } else {
                    // Checked State -> Show General Explanation
                    if (generalExplanation != null) {
                        // Collapsed to two lines with an ellipsis; each layout result is fed back
                        // into textLayoutResult, which drives isOverflowing and whether a tap may
                        // toggle expansion.
                        Text(
                            text = generalExplanation,
                            modifier = Modifier
                                .clickable(
                                    enabled = isClickable,
                                    onClick = { expanded = !expanded }
                                )
                                .fillMaxWidth()
                                .animateContentSize(), // Animate clamping
                            maxLines = if (expanded) Int.MAX_VALUE else 2,
                            overflow = TextOverflow.Ellipsis,
                            onTextLayout = { textLayoutResult = it },
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // Empty spacer if no explanation, just to keep height if needed
                        Spacer(modifier = Modifier.fillMaxWidth().height(48.dp))
                    }
                }
            }
        }
    }
}
