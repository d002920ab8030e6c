/*
 * Holds one unread direct message with its sender's profile fields.
 */
package com.lorbevan.aichat

data class UnreadDm(
    val id: Long, val senderId: Long, val username: String, val nickname: String, val avatar: String,
    val contentType: String, val content: String, val createdAt: String
)
