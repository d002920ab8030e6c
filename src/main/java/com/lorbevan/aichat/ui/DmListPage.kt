/*
 * Lists direct-message conversations, fetched once per token, with unread counts read live from
 * DmNotifState. Tapping a row opens the conversation through onOpenDm with a DmPeer built from
 * that row. Tapping only the avatar opens the user's profile. A fetch failure shows only through
 * the empty card, because the list stays empty.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.DmConversation
import com.lorbevan.aichat.DmNotifState

/** 私信列表：每个会话一行，显示对方、最后一条消息和未读数，点击打开私信。 */
@Composable
fun DmListPage(token: String, onOpenDm: (DmPeer) -> Unit, onOpenUserProfile: (Long) -> Unit) {
    var conversations by remember { mutableStateOf<List<DmConversation>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // collectAsState recomposes the badges whenever the unread map changes, without refetching
    // conversations.
    val unread by DmNotifState.unread.collectAsState()

    // Runs once per token. Conversations are not refreshed afterwards while the page stays
    // composed.
    LaunchedEffect(token) {
        when (val r = Api.fetchDmConversations(token)) {
            is ApiResult.Success -> conversations = r.data
            is ApiResult.Error -> error = r.message
        }
    }

    LazyColumn(Modifier.fillMaxSize()) {
        if (conversations.isEmpty()) {
            // Shows the fetch error if there is one, otherwise the empty text, which also appears
            // while loading.
            item("empty") { GlassInfoCard(text = error ?: "暂无私信", textColor = WinTextDark, backgroundColor = GlassWhiteSoft) }
        }
        items(conversations, key = { it.userId }) { c ->
            val name = c.nickname.ifBlank { c.username }
            val count = unread[c.userId] ?: 0
            ChatRow(
                avatar = { UserAvatar(c.avatar, Modifier.size(44.dp).clickable { onOpenUserProfile(c.userId) }, 12.dp) },
                title = name,
                subtitle = if (c.lastContentType == "image") "[图片]" else c.lastContent,
                onClick = { onOpenDm(DmPeer(c.userId, name, c.avatar)) }
            ) {
                // No badge for 0 or a missing entry. For example, 3 unread shows a red pill
                // reading 3.
                if (count > 0) {
                    Text(
                        "$count", color = Color.White, style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.background(LikeRed, RoundedCornerShape(10.dp)).padding(horizontal = 7.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}
