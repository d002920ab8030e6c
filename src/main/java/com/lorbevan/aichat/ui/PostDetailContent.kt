/*
 * Renders the detail view of one post from a shared MutableState<Post>: the author header, text, a
 * horizontal image strip, an optional poll, the timestamp, and a like, comment and delete action
 * row. Every value is read through currentPost.value, so when voteFor or toggleLike, which receive
 * the state and the token on the caller's scope, assign a new Post to it, this composable
 * recomposes with the new data. Image taps and the delete button only set the caller-owned
 * viewerImage and showDeleteConfirm states, and acting on them is left to the caller.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * token is passed unchanged to voteFor and toggleLike, and isOwn only decides whether the delete
 * button appears.
 */
@Composable
internal fun PostDetailContent(
    onOpenUserProfile: (Long) -> Unit,
    currentPost: MutableState<Post>,
    viewerImage: MutableState<String?>,
    scope: CoroutineScope,
    token: String,
    isOwn: Boolean,
    showDeleteConfirm: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(14.dp)) {
        // The whole author row is the tap target, so tapping the avatar or the name both pass
        // authorId to onOpenUserProfile.
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.clickable { onOpenUserProfile(currentPost.value.authorId) }.padding(bottom = 8.dp)) {
            UserAvatar(currentPost.value.authorAvatar, Modifier.size(40.dp), 12.dp)
            Spacer(Modifier.width(10.dp))
            // The name falls back step by step: a nickname of "  " with username "" skips both and
            // shows the fixed placeholder.
            Text(currentPost.value.authorNickname.ifBlank { currentPost.value.authorUsername }.ifBlank { "用户" }, style = MaterialTheme.typography.titleMedium, color = WinTextDark)
        }
        // Blank text is skipped entirely, so an image-only post goes straight from the header to
        // the image strip.
        if (currentPost.value.content.isNotBlank()) {
            Text(currentPost.value.content, style = MaterialTheme.typography.bodyLarge, color = WinTextDark)
        }
        if (currentPost.value.images.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each image is cropped to a 140dp square, and tapping one stores that image
                // string in viewerImage.
                items(currentPost.value.images) { img ->
                    PostImage(img, contentDescription = "",
                        modifier = Modifier.size(140.dp).clip(RoundedCornerShape(6.dp)).background(WinLightGray)
                            .clickable { viewerImage.value = img },
                        contentScale = ContentScale.Crop)
                }
            }
        }
        // The poll needs both a non-blank question and at least one option, and otherwise nothing
        // of it is drawn.
        if (currentPost.value.pollQuestion.isNotBlank() && currentPost.value.pollOptions.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(currentPost.value.pollQuestion, style = MaterialTheme.typography.bodyLarge, color = WinTextDark)
            Spacer(Modifier.height(4.dp))
            // total sums every pollVotes entry, while each row uses getOrElse: options [A, B, C]
            // with votes [3, 1] show rows 3, 1 and 0 and a total of 4.
            val total = currentPost.value.pollVotes.sum()
            currentPost.value.pollOptions.forEachIndexed { idx, opt ->
                val votes = currentPost.value.pollVotes.getOrElse(idx) { 0 }
                // A row counts as selected when myVote equals its index, which turns its marker
                // into the filled dot in LikeRed.
                val selected = currentPost.value.myVote == idx
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Tapping the option already chosen does nothing, so from here a vote can
                        // be moved to another option but not withdrawn.
                        if (currentPost.value.myVote != idx) {
                            scope.launch { voteFor(token, idx, currentPost) }
                        }
                    }.padding(vertical = 4.dp)) {
                    Text(if (selected) "●" else "○",
                        color = if (selected) LikeRed else WinTextGray,
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(8.dp))
                    Text(opt, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = WinTextDark)
                    Text(votes.toString(), color = WinTextGray, style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(2.dp))
            Text("共 $total 票", color = WinTextGray, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(6.dp))
        Text(relativeTime(currentPost.value.createdAt), color = WinTextGray, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 点赞
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable { scope.launch { toggleLike(token, currentPost) } }.padding(vertical = 4.dp)) {
                Icon(if (currentPost.value.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    "点赞", Modifier.size(18.dp),
                    tint = if (currentPost.value.liked) LikeRed else WinTextGray)
                Spacer(Modifier.width(4.dp))
                Text(currentPost.value.likeCount.toString(), color = WinTextGray, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.width(20.dp))
            // 评论
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.ChatBubbleOutline, "评论", modifier = Modifier.size(18.dp), tint = WinTextGray)
                Spacer(Modifier.width(4.dp))
                Text(currentPost.value.commentCount.toString(), color = WinTextGray, style = MaterialTheme.typography.bodyMedium)
            }
            // The weighted spacer takes the leftover width, which pushes the delete button to the
            // trailing edge.
            Spacer(Modifier.weight(1f))
            if (isOwn) {
                // This only raises the confirmation flag, and the deletion itself is not performed
                // in this composable.
                IconButton(onClick = { showDeleteConfirm.value = true }) {
                    Icon(Icons.Outlined.Delete, "删除", tint = WinTextGray)
                }
            }
        }
    }
}
