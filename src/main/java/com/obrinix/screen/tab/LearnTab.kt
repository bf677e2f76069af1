/*
 * Composes the learn tab from LearnViewModel's uiState: an offline notice, a horizontally
 * scrolling chip row with a refresh button, a progress bar while refreshing, and a topic pager for
 * the selected subject. Subject selection, refreshing and the stored pager position per subject
 * all live in the view model. This code only reports chip taps, refresh taps and page changes back
 * to it.
 */
package com.obrinix.screen.tab

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obrinix.Padding
import com.obrinix.ui.TopicPager
import com.obrinix.viewmodel.LearnViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.tab.Tab
import java.io.Serializable

object LearnTab : Tab, Serializable {
    override val index: UInt = 0u

    @Composable
    override fun Content() {
        LearnTabContent()
    }
}

/**
 * The subjects of the user's courses as chips, and the selected one's topics in a pager that
 * reopens on the page last seen for that subject.
 */
@Composable
fun LearnTabContent() {
    val model = koinScreenModel<LearnViewModel>()
    val uiState by model.uiState.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val selectedSubjectId = uiState.selectedSubjectId

    Column(Modifier.fillMaxSize()) {
        if (uiState.isOffline) {
            Text("Offline", Modifier.padding(Padding.small), color = MaterialTheme.colorScheme.error)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Padding.small),
            horizontalArrangement = Arrangement.spacedBy(Padding.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            uiState.subjects.forEach { subject ->
                FilterChip(
                    selected = subject.id == selectedSubjectId,
                    onClick = { model.selectSubject(subject.id) },
                    label = { Text(subject.name) }
                )
            }
            // Refresh is disabled while a refresh is running, so a second refresh cannot be
            // started from this button in the meantime.
            IconButton(onClick = { model.refreshHomeData() }, enabled = !uiState.isRefreshing) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
            }
        }
        if (uiState.isRefreshing) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (selectedSubjectId == null) {
            Text("No subject selected", Modifier.padding(Padding.medium))
        } else {
            // Only the modules of the selected subject reach the pager. The page count is the
            // total number of topics across these modules, so modules with 3 and 4 topics give 7
            // pages.
            val modules = uiState.modules.filter { it.subjectId == selectedSubjectId }
            // A new pager for each subject, starting where that subject was left.
            key(selectedSubjectId) {
                // The initial page is read only when this state is created. After that, changes to
                // the model's stored page do not move an existing pager, and only a new subject
                // key creates a fresh one.
                val pagerState = rememberPagerState(model.getInitialPageForSubject(selectedSubjectId)) {
                    modules.sumOf { it.topics.size }
                }
                // snapshotFlow emits each new currentPage, including intermediate pages passed
                // during a swipe, and each one is stored against this subject id. The effect
                // restarts with every new pager state.
                LaunchedEffect(pagerState) {
                    snapshotFlow { pagerState.currentPage }.collect { model.onPagerScrolled(selectedSubjectId, it) }
                }
                TopicPager(pagerState, modules, coroutineScope)
            }
        }
    }
}
