/*
 * Defines the five dashboard tabs and adds one of them as an item in a navigation suite.
 * suiteTabItem finds the entry whose index matches the given tab. It marks that entry selected
 * when the navigator's current screen equals the entry's screen. A click replaces the navigator's
 * screen with that entry's screen, and the icon shown depends on whether the entry is selected.
 */
package com.obrinix.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.EmojiObjects
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.EmojiObjects
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScope
import com.obrinix.screen.tab.AdminTab
import com.obrinix.screen.tab.HomeTab
import com.obrinix.screen.tab.LearnTab
import com.obrinix.screen.tab.PracticeTab
import com.obrinix.screen.tab.TeacherTab
import io.github.melmerex.vortex.navigator.Navigator
import io.github.melmerex.vortex.tab.Tab

/**
 * Indices run from 0u to 4u in list order and are the key that suiteTabItem matches against. Each
 * must be unique, because firstOrNull returns only the first match.
 */
val dashboardTabs = listOf(
    TabOption(0u, "Learn", Icons.Outlined.EmojiObjects, Icons.Filled.EmojiObjects, LearnTab),
    TabOption(1u, "Practice", Icons.Outlined.Widgets, Icons.Filled.Widgets, PracticeTab),
    TabOption(2u, "Home", Icons.Outlined.Home, Icons.Filled.Home, HomeTab),
    TabOption(3u, "Teacher", Icons.Outlined.School, Icons.Filled.School, TeacherTab),
    TabOption(4u, "Admin", Icons.Outlined.AdminPanelSettings, Icons.Filled.AdminPanelSettings, AdminTab),
)

fun NavigationSuiteScope.suiteTabItem(tab: Tab, navigator: Navigator) {
    // A tab whose index is not 0u through 4u makes the !! throw a NullPointerException.
    val option = dashboardTabs.firstOrNull { it.index == tab.index }!!
    val selected = navigator.current == option.screen
    item(
        selected = selected,
        onClick = {
            navigator.replace(option.screen)
        },
        icon = {
            if (selected) {
                // The title also serves as the icon's content description for accessibility.
                Icon(option.icon_selected, option.title)
            } else {
                Icon(option.icon, option.title)
            }
        },
        label = {
            Text(option.title)
        },
    )
}
