package com.obrinix.screen.tab

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.tab.Tab
import java.io.Serializable

object PracticeTab : Tab, Serializable {
    /**
     * Tab indices run 0 to 4, one per tab; keep them distinct.
     */
    override val index: UInt = 1u

    @Composable
    override fun Content() {
        PracticeTabContent()
    }
}
