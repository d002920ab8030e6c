/*
 * Holds a direct-message partner's profile and the latest message of that conversation.
 */
package com.lorbevan.aichat

data class DmConversation(
    val userId: Long, val username: String, val nickname: String, val avatar: String,
    val lastContent: String, val lastContentType: String, val lastTime: String
)
