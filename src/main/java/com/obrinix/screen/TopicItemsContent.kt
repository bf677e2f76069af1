/*
 * Renders one row of a lazy list of topic materials: the index picks an item from items, and the
 * item's subtype chooses a video, notes or quiz composable, each given a container color
 * harmonized with moduleColor.
 */
package com.obrinix.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.obrinix.model.TopicMaterialItem
import com.obrinix.ui.theme.harmonizeWith

/** Renders the matching material row per index, with the surface container harmonized to [moduleColor]. */
class TopicItemsContent(
    private val items: List<TopicMaterialItem>,
    private val moduleColor: Int?,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The harmonized color is recomputed on each call from the current theme's surface
        // container, so all three material kinds follow a theme change; a null moduleColor is
        // passed straight to harmonizeWith.
        val harmonizedContainer = moduleColor.harmonizeWith(MaterialTheme.colorScheme.surfaceContainer)

        when (item) {
            is TopicMaterialItem.Video -> VideoMaterial(
                item,
                harmonizedContainer
            )
            is TopicMaterialItem.Notes -> NotesMaterial(
                item,
                harmonizedContainer
            )
            is TopicMaterialItem.Quiz -> QuizMaterial(
                item,
                harmonizedContainer
            )
        }
    }
}
