/*
 * Renders one post as a tappable card and turns its creation timestamp into a short relative age.
 * PostCard keeps local copies of the like state and poll votes, keyed on post.id, so they survive
 * recomposition but reset when the card shows a different post. Likes, votes and deletion run in
 * coroutines on the card's scope, and the card changes its copies only when those helpers invoke
 * its callbacks. Deletion first needs confirmation in a dialog, and image taps open a viewer
 * dialog held in local state. relativeTime tries several timestamp layouts in turn and returns the
 * raw text if none parses.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Post
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Shared within the module, and used for both the filled heart of a liked post and the marker of
 * the user's own poll choice.
 */
internal val LikeRed = Color(0xFFE0245E) // 点赞红

/**
 * 帖子卡片：
 *  - 头部：头像 + 昵称
 *  - 正文 + 图片
 *  - 投票：选项 + 选项票数 + 总票数
 *  - 相对时间
 *  - 底部：点赞/评论 + 删除（仅作者）
 */
@Composable
fun PostCard(
    token: String,
    post: Post,
    isOwn: Boolean,
    onOpenDetail: (Post) -> Unit,
    onDeleted: () -> Unit,
) {
    // The scope is tied to this card's place in the composition, so likes, votes and deletes
    // launched from it are cancelled if the card leaves the screen before they finish.
    val scope = rememberCoroutineScope()
    // Keyed on post.id, so a later Post with the same id but a new liked or likeCount value does
    // not overwrite the local copy; only a different id resets it.
    var liked by remember(post.id) { mutableStateOf(post.liked) }
    var likeCount by remember(post.id) { mutableStateOf(post.likeCount) }

    var myVote by remember(post.id) { mutableStateOf(post.myVote) }
    // toMutableList gives the card its own list, so replacing it after a vote never alters
    // post.pollVotes.
    var pollVotes by remember(post.id) { mutableStateOf(post.pollVotes.toMutableList()) }

    // These two flags are UI-only and not keyed, so they live as long as this card stays in the
    // composition.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var viewerImage by remember { mutableStateOf<String?>(null) }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = GlassWhiteSoft,
    ) {
        // A tap anywhere in the body opens the detail view, except on the nested clickable rows
        // (poll options, like, comment), which take their own taps.
        Column(
            modifier = Modifier
                .padding(14.dp)
                .clickable { onOpenDetail(post) },
        ) {
            // 作者信息：头像 + 昵称
            if (post.authorNickname.isNotBlank() || post.authorUsername.isNotBlank()) {
                Row(
                    modifier = Modifier.padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UserAvatar(post.authorAvatar, Modifier.size(36.dp), 10.dp)
                    Spacer(Modifier.width(8.dp))
                    // Nickname wins and username is the fallback, so the header is only shown when
                    // at least one of them is non-blank.
                    Text(
                        if (post.authorNickname.isBlank()) post.authorUsername else post.authorNickname,
                        style = MaterialTheme.typography.titleSmall,
                        color = WinTextDark,
                    )
                }
            }
            // 正文
            if (post.content.isNotBlank()) {
                Text(post.content, color = WinTextDark, style = MaterialTheme.typography.bodyLarge)
            }
            // 图片
            if (post.images.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                val imgs = post.images
                // Items are built by index, and the whole list plus the index goes to each image
                // item; the item reports the tapped image back through onClick, and that opens the
                // viewer.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(imgs.size) { idx ->
                        PostCardImageItem(imgs, idx, onClick = { viewerImage = it })
                    }
                }
            }

            // 投票
            if (post.pollQuestion.isNotBlank() && post.pollOptions.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(post.pollQuestion, color = WinTextDark, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(4.dp))
                // Summed from the local copy so the total follows a vote at once, for example
                // votes [3, 1, 0] give "共 4 票".
                val total = pollVotes.sum()
                post.pollOptions.forEachIndexed { idx, opt ->
                    val cnt = pollVotes.getOrElse(idx) { 0 }
                    val isMine = (myVote == idx)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping the option already chosen does nothing, while tapping
                                // another one sends a new vote, so the user can change their
                                // choice.
                                if (myVote != idx) {
                                    scope.launch {
                                        // Nothing changes on screen until the callback runs; then
                                        // both the counts and the chosen index are replaced
                                        // together.
                                        votePoll(token, post, idx) { votes ->
                                            pollVotes = votes.toMutableList()
                                            myVote = idx
                                        }
                                    }
                                }
                            }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A filled dot in red marks the user's own choice, and a hollow gray dot
                        // marks every other option.
                        Text(
                            if (isMine) "●" else "○",
                            color = if (isMine) LikeRed else WinTextGray,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            opt,
                            modifier = Modifier.weight(1f),
                            color = WinTextDark,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            "$cnt", color = WinTextGray,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    "共 $total 票", color = WinTextGray,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // 时间
            Spacer(Modifier.height(6.dp))
            Text(
                relativeTime(post.createdAt),
                color = WinTextGray,
                style = MaterialTheme.typography.labelSmall,
            )

            Spacer(Modifier.height(8.dp))

            // 底部：点赞 / 评论 / 删除
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .clickable {
                            scope.launch {
                                // The current liked value is passed in, and the callback supplies
                                // both the new state and the new count, so the count is never
                                // worked out on the device.
                                toggleLike(token, post, liked) { nowLiked, count ->
                                    liked = nowLiked
                                    likeCount = count
                                }
                            }
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        contentDescription = "点赞",
                        modifier = Modifier.size(18.dp),
                        tint = if (liked) LikeRed else WinTextGray,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("$likeCount", color = WinTextGray, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.width(20.dp))
                Row(
                    modifier = Modifier
                        .clickable { onOpenDetail(post) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.ChatBubbleOutline,
                        contentDescription = "评论",
                        modifier = Modifier.size(18.dp),
                        tint = WinTextGray,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("${post.commentCount}", color = WinTextGray, style = MaterialTheme.typography.bodyMedium)
                }
                // The weighted spacer takes the free width and pushes the delete button to the far
                // right.
                Spacer(Modifier.weight(1f))
                // 删除（作者）
                if (isOwn) {
                    // This only opens the confirmation dialog, so nothing is deleted on the first
                    // tap.
                    IconButton(onClick = { showDeleteConfirm = true }) {
                        Icon(
                            Icons.Outlined.Delete,
                            contentDescription = "删除帖子",
                            modifier = Modifier.size(18.dp),
                            tint = WinTextGray,
                        )
                    }
                }
            }
        }
    }

    // Both dialogs sit outside the Surface, after the card, and appear only while their state is
    // set.
    viewerImage?.let { url ->
        ImageViewerDialog(url, onDismiss = { viewerImage = null })
    }

    if (showDeleteConfirm) {
        // Confirming closes the dialog before the delete is launched, and onDeleted goes to
        // deletePost rather than being called here.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    scope.launch { deletePost(token, post, onDeleted) }
                }) { Text("删除", color = Color(0xFFFF4D6A)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") }
            },
            title = { Text("删除帖子") },
            text = { Text("确定删除这条帖子吗?此操作不可恢复。") },
        )
    }
}

/**
 * Maps a timestamp string to "just now", minutes, hours or days ago, with no week or month units.
 */
fun relativeTime(input: String): String {
    // A blank timestamp gives an empty label instead of trying to parse.
    if (input.isBlank()) return ""
    // Order matters: SimpleDateFormat.parse(String) may stop before the end of the text, so the
    // millisecond layout must be tried before the plain-seconds one.
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
    )
    for (p in patterns) {
        try {
            // A new formatter for each attempt, since SimpleDateFormat keeps mutable parse state.
            val fmt = SimpleDateFormat(p, Locale.US)
            // The Z is matched as literal text, so only those layouts are read as UTC; the others
            // use the device's default time zone.
            if (p.contains("'Z'")) fmt.timeZone = TimeZone.getTimeZone("UTC")
            // A failed parse usually throws rather than returning null; both cases move on to the
            // next layout.
            val d = fmt.parse(input) ?: continue
            val now = System.currentTimeMillis()
            val diff = now - d.time
            // A time in the future, such as from clock skew, is shown as "刚刚" rather than a
            // negative age.
            if (diff < 0) return "刚刚"
            // Integer division truncates at each step: 7,250,000 ms gives s = 7250, m = 120, h =
            // 2, so "2小时前".
            val s = diff / 1000
            if (s < 60) return "刚刚"
            val m = s / 60
            if (m < 60) return "${m}分钟前"
            val h = m / 60
            if (h < 24) return "${h}小时前"
            val day = h / 24
            return "${day}天前"
        } catch (e: Exception) {}
    }
    // When no layout matches, the original string is shown unchanged.
    return input
}
