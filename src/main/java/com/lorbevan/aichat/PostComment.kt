/*
 * Holds one comment on a post with its author and time.
 */
package com.lorbevan.aichat

data class PostComment(
    val id: Long, val authorId: Long, val username: String, val nickname: String, val avatar: String,
    val content: String, val createdAt: String
)
