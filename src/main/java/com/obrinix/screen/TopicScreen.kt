/*
 * Lists the materials of one topic as tinted cards and, when the view model's amTeacher() returns
 * true, offers a menu for adding material. TopicScreen carries only the topic id into
 * TopicScreenContent. That function gets a TopicViewModel from Koin for the id and reads its
 * materials, isLoading and topicDetails as Compose state, so any change redraws the screen. A menu
 * choice sets selectedType, and the matching dialog stays composed until one of its callbacks
 * clears that value; saving a note runs addNoteAndOpen in a coroutine bound to this composition.
 * Each material is drawn by one of three card composables, all tinted with the topic's module
 * colour, and only note cards navigate, to NoteScreen.
 */
package com.obrinix.screen

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.screen.Screen
import java.io.Serializable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obrinix.Padding
import com.obrinix.dialog.AddNoteDialog
import com.obrinix.dialog.AddQuizDialog
import com.obrinix.dialog.AddVideoDialog
import com.obrinix.model.MaterialType
import com.obrinix.model.TopicMaterialItem
import com.obrinix.ui.ConstrainedWidthContainer
import com.obrinix.ui.theme.harmonizeWith
import com.obrinix.viewmodel.TopicViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.LocalNavigator
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf

/**
 * Holds only the topic id; all layout lives in TopicScreenContent.
 */
data class TopicScreen(private val topicId: String) : Screen, Serializable {
    @Composable
    override fun Content() {
        TopicScreenContent(topicId)
    }

}

@Composable
fun TopicScreenContent(topicId: String) {

    // parametersOf passes topicId to the Koin definition of TopicViewModel.
    val model = koinScreenModel<TopicViewModel> { parametersOf(topicId) }
    // These delegated reads go through Compose State, so this function recomposes whenever
    // materials, isLoading or topicDetails changes.
    val materials by model.materials // reactive
    val loading by model.isLoading  // reactive
    val topicDetails by model.topicDetails  // reactive

    val navigator = LocalNavigator.current
    // This is null when the details or the module colour are missing. harmonizeWith is called on
    // it without ?., so it takes a nullable receiver and decides the null case itself.
    val color = topicDetails?.module?.color
    // The add button sets this flag; dismissing the menu or tapping an enabled item clears it.
    var menuExpanded by remember { mutableStateOf(false) }
    // null means no dialog is shown. Any other value selects which add dialog is composed at the
    // end of the scaffold content.
    var selectedType by remember {
        mutableStateOf<MaterialType?>(
            null
        )
    }

    // The top bar is left out while loading, so there is no title or back button until loading
    // ends.
    Scaffold(
        topBar = {
            if (!loading) {
                // The title falls back to "Error" when loading ended without topicDetails.
                LargeTopAppBar(
                    title = { Text(topicDetails?.topic?.name ?: "Error") },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = color.harmonizeWith(MaterialTheme.colorScheme.surfaceContainer)
                    ),
                    navigationIcon = {
                        IconButton(onClick = { navigator?.popGesture() }) {
                            // Back pops the navigator; with no navigator, the ?. call does
                            // nothing.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        }
                    },
                    actions = {
                        if (model.amTeacher()) {
                            // The Box anchors the dropdown, so the menu opens at the add button.
                            Box(contentAlignment = Alignment.TopStart) {
                                IconButton(onClick = { menuExpanded = true }) {
                                    Icon(Icons.Default.Add, contentDescription = null)
                                }
                                DropdownMenu(
                                    expanded = menuExpanded,
                                    onDismissRequest = { menuExpanded = false }
                                ) {
                                    // This entry is composed with enabled = false, so its onClick
                                    // cannot fire.
                                    DropdownMenuItem(
                                        text = { Text("Add Video") },
                                        onClick = {
                                            selectedType = MaterialType.video
                                            menuExpanded = false
                                        },
                                        enabled = false
                                    )
                                    // Notes is the only enabled entry; one tap selects the note
                                    // dialog and closes the menu.
                                    DropdownMenuItem( text = { Text("Add Notes") }, onClick = { selectedType = MaterialType.note; menuExpanded = false })
                                    DropdownMenuItem( text = { Text("Add Quiz") }, onClick = { selectedType = MaterialType.quiz; menuExpanded = false }, enabled = false)
                                }
                            }
                        }
                    }
                )
            }

        },
    ) { paddingValues ->
        ConstrainedWidthContainer(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            maxWidth = 800.dp,
        ) {
            // While loading, only a spinner fills the content area.
            if (loading) {
                CircularProgressIndicator()
            } else {
                // Content padding and the gap between items both use Padding.medium.
                LazyColumn(
                    contentPadding = PaddingValues(Padding.medium),
                    verticalArrangement = Arrangement.spacedBy(Padding.medium),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // An empty list shows "No material found".
                    if (materials.isNotEmpty()) {
                        // Each item is wrapped in two Padding.medium spacers on top of the list's
                        // own spacing. Two neighbouring cards are therefore separated by three
                        // times Padding.medium: trailing spacer, item spacing and leading spacer.
                        // The first card sits two times Padding.medium from the top: content
                        // padding plus its leading spacer.
                        items(materials) { material ->
                            val containerColor = color.harmonizeWith(MaterialTheme.colorScheme.surfaceContainer)
                            Spacer(Modifier.height(Padding.medium))
                            // Each item subtype maps to its own card, and all of them receive the
                            // same harmonized colour.
                            when (material) {
                                is TopicMaterialItem.Quiz -> QuizMaterial(material, containerColor)
                                is TopicMaterialItem.Notes -> NotesMaterial(material, containerColor)
                                is TopicMaterialItem.Video -> VideoMaterial(material, containerColor)

                            }
                            Spacer(Modifier.height(Padding.medium))
                        }
                    } else {
                        // An empty list becomes a single text item instead of cards.
                        item {
                            Text("No material found")
                        }
                    }
                }
            }
        }

        // rememberCoroutineScope ties launched work to this composition, so a pending note save is
        // cancelled if the screen leaves composition.
        val coroutineScope = rememberCoroutineScope()
        // At most one add dialog is composed, chosen by selectedType.
        when (selectedType) {
            // Both callbacks clear selectedType, which closes the video dialog.
            MaterialType.video -> {
                AddVideoDialog(
                    onDismiss = { selectedType = null },
                    onSave = { title, url, _ ->
                        selectedType = null
                    }
                )
            }
            // selectedType is cleared right after launching, so the dialog closes without waiting
            // for the note to be created.
            MaterialType.note -> {
                AddNoteDialog(
                    onDismiss = { selectedType = null },
                    onSave = { name, content ->
                        coroutineScope.launch {
                            // addNoteAndOpen suspends, and a null id means nothing was created, so
                            // navigation to the new note only happens on a non-null id.
                            addNoteAndOpen(model, name, content, navigator)
                        }
                        selectedType = null
                    }
                )
            }
            // The quiz dialog is given only a dismiss callback, which clears selectedType.
            MaterialType.quiz -> {
                AddQuizDialog(
                    onDismiss = { selectedType = null }
                )
            }
            // With no type selected, nothing is composed.
            null -> {}
        }
    }
}

/**
 * Video card: a 16:9 placeholder with a large play icon sits above a row holding a small play icon
 * and the title.
 */
@Composable
fun VideoMaterial(video: TopicMaterialItem.Video, containerColor: Color) {
    Card(
        colors = CardDefaults.cardColors(containerColor = containerColor),
        modifier = Modifier
            .clip(CardDefaults.shape)
            .clickable(onClick = { })
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(Padding.medium)) {
            // 16/9f divides an Int by a Float, giving about 1.78 rather than integer 1. At 360 dp
            // width, for example, the box is about 202.5 dp tall.
            Box(modifier = Modifier
                .aspectRatio(16/9f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .clickable(onClick = { }),
                contentAlignment = Alignment.Center,
                ) {
                // A 48 dp play icon is centred in the placeholder.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Play",
                    modifier = Modifier.size(48.dp)
                )
            }
            Spacer(Modifier.height(Padding.medium))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Padding.small),
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Play"
                )
                // The title text is shown beside the small play icon.
                Text(video.title)
            }
        }
    }
}

/**
 * Notes card: tapping it pushes a NoteScreen for this note's id onto the current navigator, and
 * does nothing when there is no navigator.
 */
@Composable
fun NotesMaterial(notes: TopicMaterialItem.Notes, containerColor: Color) {
    val navigator = LocalNavigator.current
    // clip comes before clickable so the ripple keeps the card's rounded shape; the video and quiz
    // cards use the same order.
    Card(
        colors = CardDefaults.cardColors(containerColor = containerColor),
        modifier = Modifier
            .clip(CardDefaults.shape)
            .clickable(onClick = { navigator?.push(NoteScreen(notes.id)) })
    ) {

        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(Padding.medium)) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Padding.small),
            ) {
                Icon(
                    imageVector = Icons.Default.Description,
                    contentDescription = "Notes"
                )
                Text(notes.name)
            }
        }
    }
}

/**
 * Quiz card showing a widget icon beside the quiz description.
 */
@Composable
fun QuizMaterial(quiz: TopicMaterialItem.Quiz, containerColor: Color) {
    Card(
        colors = CardDefaults.cardColors(containerColor = containerColor),
        modifier = Modifier
            .clip(CardDefaults.shape)
            .clickable(onClick = { })
    ) {

        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(Padding.medium)) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Padding.small),
            ) {
                Icon(
                    imageVector = Icons.Default.Widgets,
                    contentDescription = "Quiz"
                )
                // A null description falls back to the label "Quiz".
                Text(quiz.description ?: "Quiz")
            }
        }
    }
}
