/*
 * Shows one note as rendered Markdown. When the view model's amTeacher() returns true, the user
 * can also edit the note's name and source, preview the edit and save it. NoteScreen carries only
 * the note id into NoteScreenContent, which gets a NoteViewModel from Koin for that id and redraws
 * from its uiState flow. The editMode in that state picks both the top-bar actions and the body:
 * Viewing and EditingPreview render Markdown, and EditingSource shows two text fields whose edits
 * go back to the view model. Code fences pass through cardOrCodeFence, which turns fences tagged
 * with one of four card names into collapsible cards drawn by rowWithIcon and leaves all other
 * fences as plain code blocks.
 */
package com.obrinix.screen

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.screen.Screen
import java.io.Serializable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.coil3.Coil3ImageTransformerImpl
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.rememberMarkdownState
import com.obrinix.Padding
import com.obrinix.model.NoteEditMode
import com.obrinix.ui.ConstrainedWidthContainer
import com.obrinix.ui.theme.harmonizeWith
import com.obrinix.viewmodel.NoteViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.LocalNavigator
import org.intellij.markdown.ast.getTextInNode
import org.koin.core.parameter.parametersOf

/**
 * Holds only the note id, so the screen's equality, hashing and serialized form depend on that id
 * alone.
 */
public data class NoteScreen(
    private val noteId: String
) : Screen, Serializable {
    @Composable
    override fun Content() {
        // All layout lives in NoteScreenContent; the screen just hands over its id.
        NoteScreenContent(noteId)
    }
}

// Code fences whose info string names a card are rendered as collapsible cards
val cardOrCodeFence: @Composable (MarkdownComponentModel) -> Unit = { model ->

    when (val language = model.node.getTextInNode(model.content).toString().substringAfter("```").substringBefore("\n")) {
        "card_interesting", "card_warning", "card_practice", "card_note" -> {
            // The language is the fence source after its first ``` up to the first newline. A
            // fence opening with ```card_warning therefore gives "card_warning" and lands here.
            // Any other text on that line, such as a trailing space, breaks the match. A fence
            // without ``` keeps its whole first line, for example ~~~card_note, so it never
            // becomes a card either.
            rowWithIcon(language, markdownComponentModel = model)
        }

        else -> {
            // Every other info string renders through the library's default code fence, using the
            // same content and node.
            MarkdownCodeFence(model.content, model.node)
        }
    }
}

/**
 * Draws one collapsible card for a card fence. A header row shows the icon, label and chevron, and
 * tapping it reveals the fence body below. The modifier parameter is applied only to the header
 * row; the card itself always starts from a fresh Modifier.
 */
@Composable
fun rowWithIcon(
    language: String,
    modifier: Modifier = Modifier,
    markdownComponentModel: MarkdownComponentModel,
) {
    // Picks the icon, label and container colour from the language. "card_note" has no branch of
    // its own, so like any unmatched value it gets the Info icon labelled Note on
    // surfaceContainer. The colours come from the current MaterialTheme, so they follow the active
    // colour scheme.
    val iconColor = when (language) {
        "card_interesting" -> IconTextColor(
            Icons.Default.Lightbulb,
            "Interesting",
            MaterialTheme.colorScheme.surfaceContainerHighest
        )

        "card_practice" -> IconTextColor(
            Icons.Default.Vaccines,
            "In Practice",
            MaterialTheme.colorScheme.primaryContainer
        )

        "card_warning" -> IconTextColor(
            Icons.Default.Warning,
            "Warning",
            MaterialTheme.colorScheme.errorContainer
        )

        else -> IconTextColor(
            Icons.Default.Info,
            "Note",
            MaterialTheme.colorScheme.surfaceContainer
        )
    }

    // Spans the full width with 8 dp of vertical padding and uses the chosen container colour.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = iconColor.color)
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Plain remember keeps the flag per card only while the card stays in composition.
            // Every card starts collapsed and returns to collapsed once it leaves composition and
            // is composed again.
            var expanded by remember { mutableStateOf(false) }
            // Animates between 0° when expanded and 180° when collapsed, using a default tween.
            // The up arrow rotated by 180° points down, so a collapsed card shows a downward
            // chevron.
            val chevronAngle by animateFloatAsState(
                if (expanded) 0f else 180f,
                animationSpec = tween()
            )

            // The whole header is the tap target. Because clickable comes before padding, the
            // padded margin also responds and the ripple covers it.
            Row(
                modifier = modifier
                    .clickable { expanded = !expanded }
                    .padding(Padding.medium)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The label doubles as the icon's content description.
                Icon(iconColor.icon, iconColor.text)
                Spacer(Modifier.width(Padding.small))
                Text(iconColor.text)

                // This weighted spacer takes the free width and pushes the chevron to the row's
                // end.
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Default.KeyboardArrowUp, "Expand",
                    Modifier.rotate(chevronAngle),
                )
            }

            // The body is composed only while expanded, with AnimatedVisibility's default enter
            // and exit animations. It goes through the same MarkdownCodeFence as ordinary fences,
            // so a card's body appears as code-fence text.
            AnimatedVisibility(expanded) {
                MarkdownCodeFence(markdownComponentModel.content, markdownComponentModel.node)
            }
        }
    }
}

/**
 * Builds the whole screen from one uiState value per recomposition, so the title, actions and body
 * always agree on editMode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteScreenContent(
    noteId: String,
) {
    // parametersOf hands noteId to the Koin definition, so the view model is created for this
    // note.
    val screenModel = koinScreenModel<NoteViewModel> { parametersOf(noteId) }
    // collectAsState recomposes this function whenever the view model emits a new state.
    val uiState by screenModel.uiState.collectAsState()
    val navigator = LocalNavigator.current
    // Takes the loaded note's module colour, converts it with Color(it) and harmonizes it toward
    // surfaceContainer. If the details, module or colour are null, the bar uses surfaceContainer
    // unchanged.
    val topBarColor = uiState.noteDetails?.module?.color?.let { Color(it) }
        ?.harmonizeWith(MaterialTheme.colorScheme.surfaceContainer)
        ?: MaterialTheme.colorScheme.surfaceContainer

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (uiState.editMode != NoteEditMode.Viewing) {
                            "Editing Note"
                        } else {
                            // Viewing shows the note name, or "Loading..." whenever noteDetails is
                            // null.
                            uiState.noteDetails?.note?.name ?: "Loading..."
                        }
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navigator?.popGesture() }) {
                        // Back pops the navigator; if no navigator is provided, the ?. call makes
                        // the tap do nothing.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                actions = {
                    if (!screenModel.amTeacher()) return@TopAppBar

                    when (uiState.editMode) {
                        // While viewing, show an edit button
                        NoteEditMode.Viewing -> {
                            // This is reached only after amTeacher() returned true; otherwise the
                            // early return leaves the action slot empty. In Viewing, the single
                            // action enters edit mode.
                            IconButton(onClick = { screenModel.enterEditMode() }) {
                                Icon(
                                    imageVector = Icons.Default.Edit,
                                    contentDescription = "Edit"
                                )
                            }
                        }

                        // We are editing the note, possibly while showing a preview
                        NoteEditMode.EditingSource, NoteEditMode.EditingPreview -> {
                            // The icon and description name the mode to switch to: Visibility and
                            // "Preview" while editing source, Edit and "Edit Source" while
                            // previewing.
                            IconButton(onClick = { screenModel.togglePreview() }) {
                                Icon(
                                    imageVector = if (uiState.editMode == NoteEditMode.EditingSource) Icons.Default.Visibility else Icons.Default.Edit,
                                    contentDescription = if (uiState.editMode == NoteEditMode.EditingSource) "Preview" else "Edit Source"
                                )
                            }
                            // Save is offered in both editing modes, so a preview can be saved
                            // without going back to the source.
                            IconButton(onClick = { screenModel.saveNote() }) {
                                Icon(
                                    imageVector = Icons.Default.Save,
                                    contentDescription = "Save"
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(topBarColor)
            )
        }
    ) { paddingValues ->
        ConstrainedWidthContainer(
            maxWidth = 800.dp,
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {
            // Order decides precedence. isLoading wins even if details are already present, loaded
            // details come next, and the error text appears only when neither holds.
            when {
                uiState.isLoading -> {
                    CircularProgressIndicator()
                }

                uiState.noteDetails != null -> {
                    when (uiState.editMode) {
                        // Show the rendered markdown when viewing or previewing
                        NoteEditMode.Viewing, NoteEditMode.EditingPreview -> {
                            // Viewing renders the stored note content, while EditingPreview
                            // renders the unsaved editedContent, so a preview reflects typing
                            // before any save. The !! relies on the enclosing branch's null check,
                            // which does not carry over because a property read through a delegate
                            // cannot be smart-cast.
                            val contentToRender =
                                if (uiState.editMode == NoteEditMode.Viewing) uiState.noteDetails!!.note.content
                                else uiState.editedContent

                            // h1 to h3 use the theme's headline styles, images load through the
                            // Coil 3 transformer, and every code fence goes through
                            // cardOrCodeFence. The scroll modifier sits before the padding, so the
                            // 16 dp padding scrolls with the text.
                            Markdown(
                                markdownState = rememberMarkdownState(contentToRender),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .verticalScroll(rememberScrollState())
                                    .padding(16.dp),
                                typography = markdownTypography(
                                    h1 = MaterialTheme.typography.headlineLarge,
                                    h2 = MaterialTheme.typography.headlineMedium,
                                    h3 = MaterialTheme.typography.headlineSmall
                                ),
                                imageTransformer = Coil3ImageTransformerImpl,
                                components = markdownComponents(
                                    codeFence = cardOrCodeFence
                                )
                            )
                        }
                        // Allow editing the content
                        NoteEditMode.EditingSource -> {
                            // Both fields show the state's edited values and send each change to
                            // the view model. Typed text therefore appears only once the view
                            // model puts it back into uiState.
                            Column(modifier = Modifier.fillMaxSize()) {
                                // Allow editing the note name
                                OutlinedTextField(
                                    value = uiState.editedName,
                                    onValueChange = { screenModel.onNameChange(it) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp),
                                    label = { Text("Name") }
                                )

                                // Allow editing the note content
                                Spacer(Modifier.height(Padding.small))
                                // Fills the height left under the name field.
                                OutlinedTextField(
                                    value = uiState.editedContent,
                                    onValueChange = { screenModel.onContentChange(it) },
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(horizontal = 16.dp),
                                    label = { Text("Markdown Editor") }
                                )
                            }
                        }
                    }
                }

                // The unhappy path: we couldn't load the note
                else -> {
                    // Reached when loading has finished without details; the note id is appended
                    // to the message.
                    Text("Note not found or an error occurred. $noteId")
                }
            }
        }
    }
}
