/*
 * Defines the home screen's bottom tabs and the small composables that build the top bar title,
 * the search action, the bottom navigation items and the create-character button content from
 * them. The navigation bar walks the enum in declaration order, so reordering the entries reorders
 * the bar.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** 首页底栏的页面，Home 在最前。 */
enum class HomeTab(val label: String, val icon: ImageVector) {
    Home("首页", Icons.Outlined.Home),
    Chats("AI 聊天", Icons.Outlined.ChatBubbleOutline),
    Dms("私信", Icons.Outlined.Email),
    Me("我的", Icons.Outlined.Person)
}

@Composable
fun HomeTopBarTitle(tab: HomeTab) {
    // The title is the same label shown under the tab's icon in the bottom bar.
    Text(tab.label)
}

@Composable
fun HomeTopBarActions(onSearch: () -> Unit) {
    IconButton(onClick = onSearch) {
        Icon(Icons.Filled.Search, contentDescription = "搜索")
    }
}

@Composable
fun RowScope.HomeNavigationItems(currentTab: HomeTab, onTabSelected: (HomeTab) -> Unit) {
    // values() returns the tabs in declaration order, and selected is true only for the tab equal
    // to currentTab, so one item is highlighted. A click only reports the tab; the caller must
    // store it and pass it back as currentTab. The icon has no description because the label text
    // already names the tab.
    HomeTab.values().forEach { tab ->
        NavigationBarItem(
            selected = tab == currentTab,
            onClick = { onTabSelected(tab) },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = { Text(tab.label) }
        )
    }
}

@Composable
fun HomeFabText() {
    Text("创建角色")
}

@Composable
fun HomeFabIcon() {
    Icon(Icons.Filled.Add, contentDescription = null)
}
