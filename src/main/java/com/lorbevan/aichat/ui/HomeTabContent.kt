/*
 * Routes the selected home tab to its page and passes down only the token and callbacks that page
 * needs. Navigation requests go back up through the callbacks.
 */
package com.lorbevan.aichat.ui

import androidx.compose.runtime.Composable
import com.lorbevan.aichat.MeInfo
import com.lorbevan.aichat.Post

/** 首页各标签页；打开帖子、聊天、私信、资料卡、设置、空间都交回 HomeScreen。 */
@Composable
fun HomeTabContent(
    tab: HomeTab,
    token: String,
    username: String,
    onLogout: () -> Unit,
    feedRefresh: Int,
    onOpenPost: (Post) -> Unit,
    onOpenAgentChat: (String) -> Unit,
    onOpenDm: (DmPeer) -> Unit,
    onOpenUserProfile: (Long) -> Unit,
    profile: MeInfo?,
    onOpenSettings: () -> Unit,
    onOpenSpace: (Long) -> Unit
) {
    when (tab) {
        // feedRefresh is passed only to the home feed, so changing it affects no other tab.
        HomeTab.Home -> HomeScreenContent(token, feedRefresh, onOpenPost)
        HomeTab.Chats -> AiChatsPage(token, onOpenAgentChat)
        HomeTab.Dms -> DmListPage(token, onOpenDm, onOpenUserProfile)
        // 自己的空间：以资料的 id 作为主人打开
        HomeTab.Me -> ProfileScreen(token, username, profile, onOpenSettings, onLogout) {
            // While profile is still null the tap does nothing.
            profile?.let { onOpenSpace(it.id) }
        }
    }
}
