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
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsPracticeTab {
    /**
     * Screen readers announce each contentDescription, so changing this text changes what
     * accessibility users hear.
     */
    internal val `lambda$183672172`: @Composable () -> Unit = {
        Icon(Icons.Filled.FilterAlt, contentDescription = "Filter")
    }
    internal val `lambda$-560963485`: @Composable () -> Unit = {
        Icon(Icons.Filled.Flag, contentDescription = "Report")
    }
    internal val `lambda$-35605625`: @Composable () -> Unit = {
        Icon(Icons.Filled.Edit, contentDescription = "Edit")
    }
    /**
     * The RowScope receiver lets these labels fill row-scoped content slots such as button
     * content; the icon lambdas above take no receiver.
     */
    internal val `lambda$-1332533499`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
    internal val `lambda$-1099990528`: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }
    internal val `lambda$-506433470`: @Composable RowScope.() -> Unit = {
        Text("Change Filters")
    }
}
