/*
 * Shows one post with its comments and a comment bar pinned to the bottom. PostDetailScreen keeps
 * the screen state: a copy of the post keyed by its id, the loaded comments, the loading and error
 * flags, the draft text, the image being viewed and the delete-dialog flag. It passes the post,
 * viewer and delete-dialog state holders to PostDetailContent. Comments are fetched when the post
 * id changes and again after a comment is sent successfully, and a successful send also adds one
 * to the local comment count. Deleting goes through a confirmation dialog and calls onBack only
 * when the server reports success. CommentRow draws a single comment and reports taps so the
 * caller can open the author's profile.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.Post
import com.lorbevan.aichat.PostComment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// LikeRed（Posts.kt）在这里也用作删除按钮的文字颜色。

/** 贴文详情：原正文 + 图片 + 互动数据 + 评论列表，底部固定评论输入栏。 */
@Composable
fun PostDetailScreen(
    token: String,
    post: Post,
    isOwn: Boolean,
    onBack: () -> Unit,
    onOpenUserProfile: (Long) -> Unit,
) {
    // This scope belongs to the composition, so requests started from the send and delete buttons
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed by post id, so local like and comment-count edits survive a new Post object
    // with the same id. They are dropped when the id changes.
    val currentPostState = remember(post.id) { mutableStateOf(post) }
    var currentPost by currentPostState
    // These remember calls have no key, so their values carry over if post.id changes while the
    // screen stays composed, unlike currentPostState.
    var comments by remember { mutableStateOf<List<PostComment>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Null means no image is open. A URL opens ImageViewerDialog below. The State object itself is
    // kept so that it can be handed to PostDetailContent.
    val viewerImageState = remember { mutableStateOf<String?>(null) }
    var viewerImage by viewerImageState
    // Held as a State object for the same reason: PostDetailContent receives it, and the
    // AlertDialog at the bottom reads it.
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState

    // 拉取评论列表，无论成功与否都结束 loading；失败时显示错误
    fun refreshComments(scope: CoroutineScope) {
        scope.launch {
            // This reads post.id from the parameter. currentPost always has the same id, because
            // it is only copied with a new commentCount.
            when (val r = Api.fetchComments(token, post.id)) {
                is ApiResult.Success -> comments = r.data
                is ApiResult.Error -> error = r.message
            }
            // Runs on success and error alike, so a failed fetch shows its error rather than an
            // endless spinner.
            loading = false
        }
    }

    // The fetch is launched in the effect's scope, so changing post.id cancels the previous one.
    LaunchedEffect(post.id) {
        refreshComments(this)
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("贴文", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.Home, contentDescription = null) } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = GlassWhite,
                    titleContentColor = WinTextDark,
                    navigationIconContentColor = WinTextDark,
                ),
            )
        },
    ) { innerPadding ->
        Column(Modifier.padding(innerPadding).fillMaxSize()) {
            // weight(1f) gives the list whatever height the error text and input row leave, which
            // keeps the input bar at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Fixed keys keep the header items stable when the comment rows change. Comment
                // rows are keyed by comment id, so ids must be unique, because LazyColumn rejects
                // duplicate keys.
                item(key = "post") {
                    PostDetailContent(onOpenUserProfile, currentPostState, viewerImageState, scope, token, isOwn, showDeleteConfirmState)
                }
                item(key = "comments-title") {
                    // This counts the comments that have been loaded, not
                    // currentPost.commentCount, so it reads 0 until the first fetch returns.
                    Text(
                        "评论（${comments.size}）",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = WinTextDark,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                // The spinner comes first. The empty hint appears only when there is no error.
                // Otherwise the list is drawn, so after a failed first fetch this area stays empty
                // and the error shows under the list.
                if (loading) {
                    item(key = "comments-loading") {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = WinBlue)
                        }
                    }
                } else if (comments.isEmpty() && error == null) {
                    item(key = "comments-empty") {
                        Text(
                            "还没有评论，先说两句吧",
                            color = WinTextGray,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                } else {
                    items(comments, key = { it.id }) { c ->
                        CommentRow(comment = c, onClick = { onOpenUserProfile(c.authorId) })
                    }
                }
            }

            // The message stays until the next send clears it. A later successful refresh does not
            // clear it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
            // 底部常驻评论输入栏
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                GlassOutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("写评论...") },
                    maxLines = 4,
                )
                Spacer(Modifier.width(8.dp))
                // The draft is trimmed before sending: "  hi " is sent as "hi", and text made only
                // of whitespace sends nothing. After a success the list is fetched again without
                // turning loading back on, so the current comments stay on screen until the new
                // list replaces them.
                ScaleButton(
                    onClick = {
                        val msg = input.trim()
                        if (msg.isEmpty()) return@ScaleButton
                        input = ""
                        error = null
                        scope.launch {
                            // The field is cleared before this request; an error puts the typed
                            // text back and shows the error.
                            when (val r = Api.addComment(token, currentPost.id, msg)) {
                                is ApiResult.Success -> {
                                    // Raising the count locally lets PostDetailContent show the
                                    // new total without fetching the post again. For example, 3
                                    // becomes 4 after one successful send.
                                    currentPost = currentPost.copy(commentCount = currentPost.commentCount + 1)
                                    refreshComments(scope)
                                }
                                is ApiResult.Error -> { input = msg; error = r.message }
                            }
                        }
                    },
                ) {
                    Icon(Icons.Outlined.Check, contentDescription = "发送")
                }
            }
        }
    }

    // 看图
    viewerImage?.let { url ->
        ImageViewerDialog(url, onDismiss = { viewerImage = null })
    }

    // 删除确认
    if (showDeleteConfirm) {
        // The dialog closes before the request starts. If the delete fails, nothing is shown and
        // the user stays on the post.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("删除贴文？") },
            text = { Text("删除后不可恢复", color = WinTextGray) },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    scope.launch {
                        // The result is only checked for its type. The screen is left only on
                        // success.
                        when (Api.deletePost(token, currentPost.id)) {
                            is ApiResult.Success -> onBack()
                            is ApiResult.Error -> { /* 静默 */ }
                        }
                    }
                }) { Text("删除", color = LikeRed, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("取消", color = WinTextGray) } },
        )
    }
}

/**
 * Taps anywhere on the row go to onClick. The padding comes after clickable, so the padded area is
 * tappable too.
 */
@Composable
private fun CommentRow(comment: PostComment, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        UserAvatar(comment.avatar, Modifier.size(36.dp), 10.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank nickname, including one that is only spaces, falls back to the username.
                Text(
                    comment.nickname.ifBlank { comment.username },
                    style = MaterialTheme.typography.labelMedium,
                    color = WinTextGray,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    relativeTime(comment.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = WinTextGray,
                )
            }
            // The comment body goes under the name and time line, with no limit on its number of
            // lines.
            Text(comment.content, color = WinTextDark, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
