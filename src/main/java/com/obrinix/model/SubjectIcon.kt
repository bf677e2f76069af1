/*
 * Maps a subject's icon id string to a Material icon and falls back to the school icon when the id
 * is unknown or null.
 */
package com.obrinix.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Biotech
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Science
import androidx.compose.ui.graphics.vector.ImageVector

enum class SubjectIcon(val id: String, val imageVector: ImageVector) {
    BIOTECH("biotech", Icons.Default.Biotech),
    SCIENCE("science", Icons.Default.Science),
    SCHOOL("school", Icons.Default.School),
    CALCULATE("calculate", Icons.Default.Calculate);

    companion object {
        // Кэшируем Map для поиска иконки по id
        private val idMap = entries.associateBy { it.id }

        /**
         * A null or unmatched id, such as "math", finds no entry in idMap, so it returns SCHOOL
         * rather than failing.
         */
        fun fromId(id: String?): SubjectIcon {
            return idMap[id] ?: SCHOOL
        }
    }
}
