/*
 * Shows one scrolling list with two sections: recent AI conversations, then the user's own agents.
 * load fetches conversations and then agents, fills both lists and writes any failure message into
 * error. It runs whenever the token changes and again after each successful delete. A conversation
 * row looks for an agent with the same name so it can use the uploaded avatar instead of the
 * built-in one. ChatRow is the shared row layout, and every row reports a persona or agent name
 * through onOpenAgentChat.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.AgentInfo
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.CharacterAvatars
import com.lorbevan.aichat.ConversationInfo
import kotlinx.coroutines.launch

/** AI 聊天页：最近的会话 + 我创建的角色（可聊天、可删除）。 */
@Composable
fun AiChatsPage(token: String, onOpenAgentChat: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var conversations by remember { mutableStateOf<List<ConversationInfo>>(emptyList()) }
    var agents by remember { mutableStateOf<List<AgentInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    // The two requests are independent. A failed conversation fetch still lets the agent fetch
    // run, and a failure keeps whichever list was already shown.
    suspend fun load() {
        when (val r = Api.fetchConversations(token)) {
            is ApiResult.Success -> conversations = r.data
            is ApiResult.Error -> error = r.message
        }
        when (val r = Api.fetchAgents(token)) {
            is ApiResult.Success -> agents = r.data
            is ApiResult.Error -> error = r.message
        }
    }
    // Keyed on token, so a new token reloads both lists. The effect is cancelled when the page
    // leaves composition.
    LaunchedEffect(token) { load() }

    LazyColumn(Modifier.fillMaxSize()) {
        item("conv-title") { SectionTitle("最近聊天") }
        // Also shown before the first fetch returns, because the list starts empty.
        if (conversations.isEmpty()) {
            item("conv-empty") { GlassInfoCard(text = "还没有聊天，点右上角搜索角色", textColor = WinTextDark, backgroundColor = GlassWhiteSoft) }
        }
        // The c- and a- prefixes keep the two sections' keys apart even when a persona name and an
        // agent id print the same.
        items(conversations, key = { "c-" + it.persona }) { c ->
            val agent = agents.firstOrNull { it.name == c.persona }
            ChatRow(
                avatar = {
                    if (agent != null) UserAvatar(agent.avatar, Modifier.size(44.dp), 12.dp)
                    else CharacterAvatar(CharacterAvatars.map[c.persona], Modifier.size(44.dp), 12.dp)
                },
                title = c.persona,
                subtitle = if (c.lastContentType == "image") "[图片]" else c.lastContent,
                onClick = { onOpenAgentChat(c.persona) }
            )
        }
        item("agents-title") { SectionTitle("我的角色") }
        if (agents.isEmpty()) {
            item("agents-empty") { GlassInfoCard(text = "还没有自建角色", textColor = WinTextDark, backgroundColor = GlassWhiteSoft) }
        }
        items(agents, key = { "a-" + it.id }) { a ->
            ChatRow(
                avatar = { UserAvatar(a.avatar, Modifier.size(44.dp), 12.dp) },
                title = a.name,
                subtitle = a.persona,
                onClick = { onOpenAgentChat(a.name) }
            ) {
                // Runs on the page's scope. Success reloads both lists from the server rather than
                // removing the row locally.
                IconButton(onClick = {
                    scope.launch {
                        when (val r = Api.deleteAgent(token, a.id)) {
                            is ApiResult.Success -> load()
                            is ApiResult.Error -> error = r.message
                        }
                    }
                }) { Icon(Icons.Outlined.Delete, contentDescription = "删除角色", tint = WinTextGray) }
            }
        }
        // The error line comes last, below both sections.
        error?.let { item("error") { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
    }
}

/** 会话列表的一行：头像、标题、摘要，右侧可放操作。 */
@Composable
internal fun ChatRow(
    avatar: @Composable () -> Unit,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {}
) {
    // The whole row is the click target. The trailing slot handles its own clicks, as the delete
    // button does.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        avatar()
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text the width left after avatar and trailing, so the subtitle
        // ellipsizes on one line instead of pushing trailing off.
        Column(Modifier.weight(1f)) {
            Text(title, color = WinTextDark, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = WinTextGray, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}
