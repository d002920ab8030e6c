/*
 * Holds a post with its author, content, images, counts, like state and an optional poll with the
 * viewer's vote.
 */
package com.lorbevan.aichat

data class Post(
    val id: Long, val authorId: Long, val authorUsername: String, val authorNickname: String, val authorAvatar: String,
    val content: String, val createdAt: String, val likeCount: Int, val commentCount: Int, val liked: Boolean,
    val images: List<String>, val pollQuestion: String, val pollOptions: List<String>, val pollVotes: List<Int>, val myVote: Int
)
