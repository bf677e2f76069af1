/*
 * Holds six composable lambdas as properties of one object, so each is created once and the same
 * instance can be passed wherever an icon or label slot needs it. Three draw filled Material
 * icons, and three show fixed text.
 */
package com.obrinix.screen.tab

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable lambdas shared by the practice tab.
internal object ComposableSingletonsPracticeTab {
    /**
     * Accessibility services read the content description aloud, so editing this string changes
     * the spoken label.
     */
    internal val filterIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.FilterAlt, contentDescription = "Filter")
    }
    internal val reportIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Flag, contentDescription = "Report")
    }
    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Edit, contentDescription = "Edit")
    }
    /**
     * The RowScope receiver lets this lambda fill slots typed as row content, such as a Material 3
     * Button's content.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }
    internal val changeFiltersLabel: @Composable RowScope.() -> Unit = {
        Text("Change Filters")
    }
}
