package com.obrinix.screen.tab

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.tab.Tab
import java.io.Serializable

object AdminTab : Tab, Serializable {
    /**
     * Tab indices run 0 to 4 here, one per tab; this is the last.
     */
    override val index: UInt = 4u

    @Composable
    override fun Content() {
        AdminTabContent()
    }
}
