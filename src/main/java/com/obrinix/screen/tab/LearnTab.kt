package com.obrinix.screen.tab

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.tab.Tab
import java.io.Serializable

object LearnTab : Tab, Serializable {
    /**
     * Tab indices run 0 to 4, one per tab; this is the first.
     */
    override val index: UInt = 0u

    @Composable
    override fun Content() {
        LearnTabContent()
    }
}
