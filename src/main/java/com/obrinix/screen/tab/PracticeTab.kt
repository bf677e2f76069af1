/*
 * Builds the practice tab: a vertical pager of questions from PracticeViewModel, floating buttons
 * for filtering and placeholder actions, a snackbar for errors and the question filter dialog.
 * PracticeTabContent collects uiState and userState and decides between an initial spinner and the
 * pager. PracticePager turns the question list into pages, adds one trailing page for loading or
 * the end of the list, and reports settled pages back to the view model. Answer selection and
 * checking are sent to the view model by page index, and the pager never changes question data
 * itself.
 */
package com.obrinix.screen.tab

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.tab.Tab
import java.io.Serializable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ManageSearch
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.HeartBroken
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.diamondedge.logging.logging
import com.obrinix.Padding
import com.obrinix.dialog.QuestionFilterDialog
import com.obrinix.model.PracticeUiState
import com.obrinix.model.Role
import com.obrinix.model.UserState
import com.obrinix.ui.QuestionContent
import com.obrinix.viewmodel.PracticeViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import kotlinx.coroutines.launch

object PracticeTab : Tab, Serializable {
    override val index: UInt = 1u

    @Composable
    override fun Content() {
        PracticeTabContent()
    }
}

@Composable
fun PracticeTabContent() {
    val snackbarHostState = remember { SnackbarHostState() }
    val viewModel = koinScreenModel<PracticeViewModel>()
    val uiState by viewModel.uiState.collectAsState()
    val userState by viewModel.userState.collectAsState()

    // The effect restarts only when errorMessage changes, so each new message is shown once. A
    // null message shows nothing, and the same text set twice in a row is not shown again.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let { message ->
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Short
            )
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.TopStart) {
            // The spinner shows only while the first load runs with nothing to display. Once any
            // question is present, the pager is shown even if isLoadingInitial is true.
            if (uiState.isLoadingInitial && uiState.displayedQuestionPairs.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                PracticePager(
                    uiState = uiState,
                    userState = userState,
                    viewModel = viewModel,
                    onOpenFilterDialog = { viewModel.openFilterDialog() }
                )
            }

            // The action buttons are drawn after the pager inside the same Box, so they sit on top
            // of it in the top-end corner.
            Column(
                modifier = Modifier.align(Alignment.TopEnd).padding(Padding.small),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                IconButton(onClick = { viewModel.openFilterDialog() }) {
                    Icon(Icons.Filled.FilterList, "Filter Questions")
                }

                // This button and the add button only show a snackbar. The snackbar is launched in
                // the screen model's scope because showSnackbar suspends and the click handler
                // does not.
                IconButton(onClick = {
                    viewModel.screenModelScope.launch {
                        snackbarHostState.showSnackbar("To be implemented", duration = SnackbarDuration.Short)
                    }
                }) {
                    Icon(Icons.Default.GridView, "View All Questions")
                }

                // The add button appears only for teachers and admins. A missing profile gives a
                // null role, which is not in the list, so the button is hidden.
                if (userState.profile?.role in listOf(Role.TEACHER, Role.ADMIN)) {
                    IconButton(onClick = {
                        viewModel.screenModelScope.launch {
                            snackbarHostState.showSnackbar("Not implemented yet", duration = SnackbarDuration.Short)
                        }
                    }) {
                        Icon(Icons.Default.Add, "Add Question")
                    }
                }
            }

            // Each toggle goes to the matching InDialog method on the view model, and the dialog
            // displays the temporary selections it gets back through uiState. Applying and
            // dismissing are separate calls.
            if (uiState.showFilterDialog) {
                QuestionFilterDialog(
                    availableTopics = uiState.availableTopics,
                    availableSubjects = uiState.availableSubjects,
                    tempSelectedTopics = uiState.tempSelectedTopics,
                    availableCollections = uiState.availableCollections,
                    tempSelectedCollections = uiState.tempSelectedCollections,
                    onDismiss = { viewModel.dismissFilterDialog() },
                    onTopicToggle = { topic -> viewModel.toggleTopicInDialog(topic) },
                    onSubjectToggle = { subjectName -> viewModel.toggleSubjectInDialog(subjectName) },
                    onCollectionToggle = { collection -> viewModel.toggleCollectionInDialog(collection) },
                    onAllCollectionsToggle = { viewModel.toggleAllCollectionsInDialog() },
                    onApply = { viewModel.applyFilter() }
                )
            }
        }
    }
}

/**
 * Composable for the Pager that displays questions.
 */
@Composable
fun PracticePager(
    uiState: PracticeUiState,
    userState: UserState,
    viewModel: PracticeViewModel,
    onOpenFilterDialog: () -> Unit
) {
    val SCROLL_LOG_TAG = "SCROLLDEBUG"
    val log = remember { logging(SCROLL_LOG_TAG) }

    // Determine the number of items in the pager.
    // This should include all questions plus a possible "loading more" or "end of list" page.
    val totalItems = remember(
        uiState.displayedQuestionPairs.size,
        uiState.isLoadingNext,
        uiState.noMoreQuestionsForFilter
    ) {
        // The page count is the number of loaded questions, plus one extra page while more
        // questions are loading or when the filter has none left. For example, 10 questions with
        // isLoadingNext give 11 pages, the last at index 10. The remember keys are exactly these
        // three inputs, so the count is recomputed only when one of them changes.
        uiState.displayedQuestionPairs.size +
                if (uiState.isLoadingNext || uiState.noMoreQuestionsForFilter) 1 else 0
    }

    // With no pages and no initial load running, the pager is not built, and an offline message
    // with a retry button is shown instead. The early return also skips the page effects below.
    if (totalItems <= 0 && !uiState.isLoadingInitial) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(Padding.large))
            Spacer(Modifier.weight(1f))
            Icon(
                imageVector = Icons.Default.CloudOff,
                contentDescription = "Offline",
                modifier = Modifier.size(48.dp)
            )
            Text("No internet connection")
            Spacer(Modifier.weight(1f))
            Button(viewModel::retryToLoad, modifier = Modifier.fillMaxWidth()) {
                Text("Retry")
            }
        }
        return
    }

    // The pager state is remembered across recompositions, while its page count follows the latest
    // totalItems.
    val pagerState = rememberPagerState(pageCount = { totalItems })
    // settledPage changes only once scrolling stops, so the view model hears about the page a
    // fling ends on, not the pages passed on the way.
    val currentVisiblePageFromPager = pagerState.settledPage
    // Inform ViewModel when the page settles.
    LaunchedEffect(currentVisiblePageFromPager) {
        viewModel.onPageChanged(pagerState.settledPage)
    }

    // Effect to scroll to the ViewModel's currentPagerIndex when the filter or the page count changes.
    val currentFilter = uiState.filter
    // This effect restarts when the filter or the page count changes. It moves the pager to the
    // view model's currentPagerIndex, capped at totalItems, so if the view model reports index 0
    // after a new filter, the pager jumps back to the first question. Nothing scrolls when the
    // pager is already on that page.
    LaunchedEffect(currentFilter, totalItems) {
        // Only scroll if the ViewModel's target index is different from the pager's current position
        // and within the bounds of the total items.
        val targetVmIndex = uiState.currentPagerIndex.coerceAtMost(maxOf(0, totalItems) )
        if (pagerState.currentPage != targetVmIndex) {
            pagerState.scrollToPage(targetVmIndex)
        }
    }

    // One page is kept composed on each side of the visible page, so the neighbouring question is
    // ready before a swipe. Keys combine the question id and the page index, for example q_42_3,
    // so the same question at two positions still gets distinct keys. Pages beyond the list use
    // item_ plus the index.
    VerticalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 1,
        key = { pageIndex ->
            val questionId = uiState.displayedQuestionPairs.getOrNull(pageIndex)?.first?.id
            if (questionId != null) {
                "q_${questionId}_$pageIndex"
            } else {
                "item_$pageIndex" // For the "end of list" / "loading" page
            }
        },
    ) { pageIndexFromPager ->
        val questionPair = uiState.displayedQuestionPairs.getOrNull(pageIndexFromPager)

        if (questionPair != null) {
            val (question, qState) = questionPair

            // key(question.id) ties the composed content to the question itself, so state inside
            // QuestionContent is not carried over to a different question shown at the same page.
            key(question.id) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Transparent,
                    tonalElevation = 1.dp
                ) {
                    // The callbacks identify the question by its page index. The index into
                    // displayedQuestionPairs must therefore still match the view model's list when
                    // an answer is selected or checked.
                    QuestionContent(
                        question = question,
                        state = qState,
                        onAnswerSelected = { selectedAnswer -> viewModel.selectAnswer(pageIndexFromPager, selectedAnswer) },
                        onCheck = { viewModel.checkAnswer(pageIndexFromPager) },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        } else if (pageIndexFromPager == uiState.displayedQuestionPairs.size) {
            // This page is displayed when `totalItems` includes it (due to loading or no more questions)
            // and `pageIndexFromPager` is at the end.
            Box(modifier = Modifier.fillMaxHeight().padding(Padding.medium), contentAlignment = Alignment.Center) {
                when {
                    // isLoadingNext is checked first, so while a load runs the trailing page shows
                    // a spinner even if noMoreQuestionsForFilter is also set.
                    uiState.isLoadingNext -> {
                        CircularProgressIndicator()
                    }

                    uiState.noMoreQuestionsForFilter -> {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Spacer(Modifier.height(Padding.large))
                            Spacer(Modifier.weight(1f))
                            // An empty subject list makes this page say only that the user is not
                            // enrolled, without the retry and filter actions.
                            if (userState.subjects.isEmpty()) {
                                Icon(
                                    imageVector = Icons.Default.HeartBroken,
                                    contentDescription = "Not enrolled",
                                    modifier = Modifier.padding(bottom = Padding.medium).size(48.dp)
                                )

                                Text(
                                    "Not Enrolled in a Course", modifier = Modifier,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(Modifier.weight(1f))
                            } else {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ManageSearch,
                                    contentDescription = "No more questions",
                                    modifier = Modifier.size(48.dp)
                                )

                                Text(
                                    "No more questions available",
                                    textAlign = TextAlign.Center
                                )
                                Spacer(Modifier.height(Padding.medium))
                                // Retry asks the view model to load again. The full-width button
                                // below opens the filter dialog through the callback passed in
                                // from PracticeTabContent.
                                OutlinedButton(viewModel::retryToLoad) {
                                    Text("Retry")
                                }
                                Spacer(Modifier.weight(1f))
                                Button(onOpenFilterDialog, modifier = Modifier.fillMaxWidth()) {
                                    Text("Browse practice options")
                                }
                            }

                        }
                    }

                    else -> {
                        // This case (showing end screen without loading or noMoreQuestions) should ideally not be reached
                        // if `totalItems` logic is correct.
                        CircularProgressIndicator() // Fallback, though should not happen.
                    }
                }
            }
        } else {
            // This is a fallback for an unexpected pageIndexFromPager that is out of bounds
            // relative to displayedQuestionPairs.size and isn't the designated loading/end page.
            // This should ideally not be reached if totalItems is calculated correctly.
            log.w {
                "Rendering unexpected pageIndex $pageIndexFromPager beyond expected count ${totalItems}"
            }
            // Fills the page with empty space, so the pager still has content at that index.
            Spacer(Modifier.fillMaxSize())
        }
    }
}
