/*
 * Shows one user's profile space: a cover made from profile fields, a post button for the owner,
 * and that user's posts. A single LaunchedEffect first loads the profile, then the post list. The
 * profile comes from the caller's own account when isOwner is set, or is looked up by userId
 * otherwise. While the owner is writing a post, NewPostScreen replaces the whole screen, and its
 * success callback refetches the list. Deleting a post from a card drops it from the local list
 * without asking the server again.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.Post
import kotlinx.coroutines.launch

@Composable
fun SpaceScreen(
    token: String,
    userId: Long,
    isOwner: Boolean,
    feedRefresh: Int,
    onBack: () -> Unit,
    onOpenDetail: (Post) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Profile fields start as empty strings and stay empty when a profile request fails, because
    // the Error branches below do nothing.
    var nickname by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf("") }
    var signature by remember { mutableStateOf("") }
    var ipLocation by remember { mutableStateOf("") }
    var posts by remember { mutableStateOf<List<Post>>(emptyList()) }
    // Starts true and is only ever set to false, so a later reload shows no spinner and keeps
    // showing the old posts until the new ones arrive.
    var postsLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showNewPost by remember { mutableStateOf(false) }

    // A change to any of the three keys cancels the running load and starts it again, so the
    // caller can force a reload by bumping feedRefresh.
    LaunchedEffect(userId, isOwner, feedRefresh) {
        if (isOwner) {
            // In the owner branch only the token selects the account, and userId is not passed to
            // this call.
            when (val r = Api.getMe(token)) {
                is ApiResult.Success -> {
                    nickname = r.data.nickname
                    username = r.data.username
                    avatar = r.data.avatar
                    signature = r.data.signature
                    ipLocation = r.data.ipLocation
                }
                is ApiResult.Error -> {}
            }
        } else {
            when (val r = Api.fetchUserProfile(token, userId)) {
                is ApiResult.Success -> {
                    nickname = r.data.nickname
                    username = r.data.username
                    avatar = r.data.avatar
                    signature = r.data.signature
                    ipLocation = r.data.ipLocation
                }
                is ApiResult.Error -> {}
            }
        }
        // Posts load only after the profile call returns, because both run in order in one
        // coroutine. On failure the message is stored and posts keep their previous value.
        when (val r = Api.fetchPosts(token, userId)) {
            is ApiResult.Success -> posts = r.data
            is ApiResult.Error -> error = r.message
        }
        // This is set even when the fetch failed, so the empty-state item below can show the error
        // text in place of the spinner.
        postsLoading = false
    }

    // The early return skips the Scaffold while the remembered state above stays in place, so
    // closing the editor restores the list as it was.
    if (showNewPost) {
        NewPostScreen(
            token = token,
            onBack = { showNewPost = false },
            onPosted = {
                showNewPost = false
                scope.launch {
                    // The old error is cleared before refetching, so a stale message doesn't stay
                    // on screen after a successful reload.
                    error = null
                    when (val r = Api.fetchPosts(token, userId)) {
                        is ApiResult.Success -> posts = r.data
                        is ApiResult.Error -> error = r.message
                    }
                }
            }
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("空间", color = Color(0xFF2E2E2E)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("←", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2E2E2E))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = GlassWhite, titleContentColor = WinTextDark, navigationIconContentColor = WinTextDark)
            )
        },
        containerColor = Color.Transparent
    ) { inner ->
        LazyColumn(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
        ) {
            // Fixed keys let LazyColumn keep each item's state when the conditional items appear
            // or disappear.
            item(key = "cover") {
                SpaceCover(avatar, nickname, username, ipLocation, signature)
            }
            if (isOwner) {
                item(key = "new-post") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        GlassButton(
                            text = "发布内容",
                            onClick = { showNewPost = true },
                            modifier = Modifier.width(160.dp)
                        )
                    }
                }
            }
            // Exactly one of three things shows: the spinner, the empty or error message, or the
            // list.
            if (postsLoading) {
                item(key = "loading") {
                    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = WinBlue)
                    }
                }
            } else if (posts.isEmpty()) {
                // The error text shows only when there are no posts, so a failed refresh over an
                // existing list shows no message.
                item(key = "empty") {
                    Text(
                        text = error ?: "还没有帖子",
                        color = WinTextGray,
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // Posts are keyed by id, and LazyColumn requires keys to be unique. onDeleted
                // filters by the same id, so only the matching post leaves the list.
                items(posts, key = { it.id }) { post ->
                    PostCard(
                        post = post,
                        token = token,
                        isOwn = isOwner,
                        onOpenDetail = onOpenDetail,
                        onDeleted = { posts = posts.filter { it.id != post.id } }
                    )
                }
            }
        }
    }
}
