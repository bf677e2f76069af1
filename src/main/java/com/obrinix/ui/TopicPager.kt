/*
 * Shows a horizontal pager of topic cards built by flattening every module's topics into one list,
 * with a search bar composable alongside it. On screens narrower than 600dp, pages behind the
 * current one are shifted, lifted, rotated, shrunk and dimmed so they look stacked behind it.
 * Tapping a card that is not current on such a screen animates the pager to it. Otherwise the tap
 * pushes a TopicScreen for that topic onto the parent navigator. SearchBarTest keeps its query
 * text in the caller's TextFieldState and holds only the expanded flag itself.
 */
package com.obrinix.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BubbleChart
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.obrinix.model.DisplayTopic
import com.obrinix.model.ModuleWithTopics
import com.obrinix.screen.TopicScreen
import com.obrinix.ui.theme.harmonizeWith
import io.github.melmerex.vortex.navigator.LocalNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt

@Composable
fun TopicPager(
    pagerState: PagerState, modules: List<ModuleWithTopics>, coroutineScope: CoroutineScope
) {
    // Pager page indices index straight into this list, so the pager's page count must not exceed
    // its size; it is rebuilt only when a different modules list is passed in.
    val displayTopics = remember(modules) {
        modules.flatMap { module ->
            module.topics.map { topic ->
                DisplayTopic(topic, module)
            }
        }
    }

    // A single fling can travel at most 15 pages. The snap spring's damping ratio of 2π (about
    // 6.28) is far above 1, so snapping settles without overshoot.
    val flingBehavior = PagerDefaults.flingBehavior(
        state = pagerState,
        pagerSnapDistance = PagerSnapDistance.atMost(15),
        decayAnimationSpec = exponentialDecay(frictionMultiplier = sqrt(2f), absVelocityThreshold = 0.2f),
        snapAnimationSpec = spring(dampingRatio = 2 * PI.toFloat(), stiffness = Spring.StiffnessHigh),
    )

    // Below this width the pages are drawn with the connected 3D effect
    val widthThreshold = 600.dp
    val pageWidth = 220.dp
    val pageSpacing = 16.dp
    val backgroundColor = MaterialTheme.colorScheme.background

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // This centres the current page: at a maxWidth of 400dp, (400 − 220) / 2 gives 90dp of
        // padding on each side.
        val sidePadding =
            (maxWidth - pageWidth) / 2

        // Screens narrower than the 220dp page would give negative padding, so it is floored at
        // zero.
        val horizontalPadding = if (sidePadding > 0.dp) sidePadding else 0.dp
        // For example, a 400dp-wide phone gets the stacked 3D look, while an 800dp tablet shows
        // flat pages.
        val connected = maxWidth < widthThreshold
        val navigator = LocalNavigator.current

        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize(),
            contentPadding = PaddingValues(horizontal = horizontalPadding),
            pageSize = PageSize.Fixed(pageWidth),
            beyondViewportPageCount = 1,
            pageSpacing = pageSpacing,
            flingBehavior = flingBehavior
        ) { page ->
            val topic = displayTopics[page]
            // Positive for pages left of the current one, which are already swiped past. With
            // currentPage 3 and fraction 0.25, page 2 gets 1.25, page 3 gets 0.25 and page 4 gets
            // −0.75.
            val pageOffset = (
                    (pagerState.currentPage - page) + pagerState
                        .currentPageOffsetFraction
                    )
            TopicCard(
                displayTopic = topic, modifier = Modifier
                    .graphicsLayer {
                        // Camera distance is scaled by density so that the perspective from
                        // rotationY looks the same across screen densities.
                        cameraDistance = 12f * density

                        if (connected) {
                            val clampedOffset = pageOffset.coerceIn(-1f, 1f)
                            // Only pages at or behind the current one are transformed
                            if (clampedOffset >= 0f) {
                                // This uses the unclamped offset, so pages further back keep
                                // sliding right under the current one. An offset of 1 moves a page
                                // by two thirds of its width.
                                translationX = size.width / 1.5f * pageOffset
                                // The clamp caps lift and rotation at 35 each. An offset of 0.5
                                // lifts the page 17.5px and turns it 17.5°.
                                translationY = -35f * abs(clampedOffset)
                                rotationY = 35f * clampedOffset
                                // The unclamped fraction keeps shrinking deeper pages: an offset
                                // of 1 gives 0.85 and an offset of 2 gives 0.7.
                                val scaleValue = lerp(1.0f, 0.85f, pageOffset)
                                scaleX = scaleValue
                                scaleY = scaleValue
                            }
                        }
                    }
                    .drawWithContent {
                        drawContent()
                        // Only pages behind the current one are dimmed, by painting the background
                        // colour over the drawn card.
                        if (connected && pageOffset > 0f) {
                            // The alpha grows with distance and is not clamped: an offset of 0.5
                            // gives 0.1 and an offset of 2 gives 0.4.
                            val alpha = lerp(
                                start = 0f, stop = 0.2f, fraction = abs(pageOffset)
                            )
                            drawRect(color = backgroundColor, alpha = alpha)
                        }
                    }, onClick = {
                    if (connected && pagerState.currentPage != page) {
                        // onClick is not a composable context, so the suspend scroll runs in the
                        // caller-supplied scope.
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(page)
                        }
                    } else {
                        // This pushes to the parent of the current navigator. If either the
                        // navigator or its parent is null, the tap does nothing.
                        navigator?.parent?.push(TopicScreen(topic.topic.id))
                    }
                })
        }
    }
}


@Composable
fun TopicCard(
    displayTopic: DisplayTopic, modifier: Modifier = Modifier, onClick: () -> Unit = {}
) {

    // The module's colour is shifted toward inversePrimary so it fits the theme. Modules without a
    // colour use inversePrimary unchanged.
    val color = if (displayTopic.module.color != null) {
        Color(displayTopic.module.color).harmonizeWith(
            MaterialTheme.colorScheme.inversePrimary
        )
    } else {
        MaterialTheme.colorScheme.inversePrimary
    }

    // The card is 70% of the available height, and its width is two thirds of that height.
    // Clipping keeps the ripple inside the card shape.
    val cardModifier = modifier
        .fillMaxHeight(0.7f)
        .aspectRatio(2f / 3f)
        .clip(CardDefaults.shape)

    // The interaction source is remembered so that ripple state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    Card(
        modifier = cardModifier.clickable(
            interactionSource = interactionSource, indication = ripple(), onClick = onClick
        ), colors = CardDefaults.cardColors(
            containerColor = color
        )
    ) {
        Box(modifier = Modifier.fillMaxSize()) {

            // This is a purely decorative backdrop, so it has no content description and is drawn
            // at 10% opacity.
            Icon(
                imageVector = Icons.Filled.BubbleChart,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(0.8f)
                    .align(Alignment.Center),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
            )
            // SpaceBetween pins the module name to the top and the topic name to the bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = displayTopic.module.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = displayTopic.topic.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }

    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchBarTest(
    textFieldState: TextFieldState,
    onSearch: (String) -> Unit,
    searchResults: List<String>,
    modifier: Modifier = Modifier,
    windowInsets: WindowInsets,
) {
    // rememberSaveable keeps the bar open or closed across configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Marking the box as a traversal group, with index 0 on the bar, makes accessibility services
    // visit the search bar first among the box's children.
    Box(
        modifier
            .semantics { isTraversalGroup = true }
    ) {
        // Each query change replaces the whole text in the shared state. Submitting passes the
        // current text to onSearch and then collapses the bar.
        SearchBar(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .semantics { traversalIndex = 0f },
            inputField = {
                SearchBarDefaults.InputField(
                    query = textFieldState.text.toString(),
                    onQueryChange = { textFieldState.edit { replace(0, length, it) } },
                    onSearch = {
                        onSearch(textFieldState.text.toString())
                        expanded = false
                    },
                    expanded = expanded,
                    onExpandedChange = { expanded = it },
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                )
            },
            expanded = expanded,
            onExpandedChange = { expanded = it },
            windowInsets = windowInsets,
        ) {
            // Display search results in a scrollable column
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Every result string becomes one row, in list order, inside a scrolling column.
                // An empty list shows an empty expanded area.
                searchResults.forEach { result ->
                    ListItem(headlineContent = { Text(result) },
                        modifier = Modifier
                            .clickable {
                                // Choosing a result overwrites the query with that result but does
                                // not call onSearch.
                                textFieldState.edit { replace(0, length, result) }
                                expanded = false
                            }
                            .fillMaxWidth())
                }
            }
        }
    }
}
