/*
 * Post actions shared by feed cards and the detail page. Each action calls its endpoint and then
 * re-reads the post through fetchFreshPost, so the shown counts come from the server. The card
 * variants report values through callbacks, while the detail variants overwrite a
 * MutableState<Post>. Any failed request ends the action quietly, with no callback and no state
 * change.
 */
package com.lorbevan.aichat.ui

import androidx.compose.runtime.MutableState
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.Post

/**
 * 从服务器重新读取一条帖子：拉取作者的帖子列表，按 id 找出这一条。读取失败或帖子已不在时返回 null。
 * 按用户拉取的列表不带作者信息，所以空的作者字段沿用传入的 post。
 */
suspend fun fetchFreshPost(token: String, post: Post): Post? {
    val r = Api.fetchPosts(token, post.authorId)
    if (r !is ApiResult.Success) return null
    // Example: if the post was deleted, or the author's list no longer contains it, firstOrNull
    // gives null and the caller skips its update.
    val fresh = r.data.firstOrNull { it.id == post.id } ?: return null
    return fresh.copy(
        authorUsername = fresh.authorUsername.ifBlank { post.authorUsername },
        authorNickname = fresh.authorNickname.ifBlank { post.authorNickname },
        authorAvatar = fresh.authorAvatar.ifBlank { post.authorAvatar },
    )
}

/**
 * 帖子卡片的点赞：切换后回调新的点赞状态和点赞数。点赞状态取自点赞接口的返回，点赞数取自重新读取的帖子；
 * 任一请求失败则不回调。liked 是卡片当前的状态，结果全以服务器为准，所以这里用不到它。
 */
@Suppress("UNUSED_PARAMETER")
suspend fun toggleLike(token: String, post: Post, liked: Boolean, onResult: (Boolean, Int) -> Unit) {
    val r = Api.toggleLike(token, post.id)
    if (r !is ApiResult.Success) return
    val fresh = fetchFreshPost(token, post) ?: return
    onResult(r.data, fresh.likeCount)
}

/** 详情页的点赞：把服务器上的最新帖子写回 currentPost。 */
suspend fun toggleLike(token: String, currentPost: MutableState<Post>) {
    val r = Api.toggleLike(token, currentPost.value.id)
    if (r !is ApiResult.Success) return
    val fresh = fetchFreshPost(token, currentPost.value) ?: return
    // liked is taken from the toggle response, as in the card variant; likeCount and every other
    // field come from the re-read.
    currentPost.value = fresh.copy(liked = r.data)
}

/** 帖子卡片的投票：投票成功后回调服务器上的最新票数；任一请求失败则不回调。 */
suspend fun votePoll(token: String, post: Post, index: Int, onVoted: (List<Int>) -> Unit) {
    if (Api.votePost(token, post.id, index) !is ApiResult.Success) return
    val fresh = fetchFreshPost(token, post) ?: return
    // Only the vote counts are passed back; the card keeps its other fields and does not learn its
    // own vote here.
    onVoted(fresh.pollVotes)
}

/** 详情页的投票：把服务器上的最新帖子写回 currentPost，我的选择记为 index。 */
suspend fun voteFor(token: String, index: Int, currentPost: MutableState<Post>) {
    if (Api.votePost(token, currentPost.value.id, index) !is ApiResult.Success) return
    val fresh = fetchFreshPost(token, currentPost.value) ?: return
    // myVote is set to index locally instead of being read back, so the detail page marks the
    // option just chosen.
    currentPost.value = fresh.copy(myVote = index)
}

/** 删除帖子，成功后调用 onDeleted；失败时什么也不做。 */
suspend fun deletePost(token: String, post: Post, onDeleted: () -> Unit) {
    if (Api.deletePost(token, post.id) is ApiResult.Success) onDeleted()
}
