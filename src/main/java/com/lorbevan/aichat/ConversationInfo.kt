/*
 * Holds an AI persona's conversation and the fields of its latest message.
 */
package com.lorbevan.aichat

data class ConversationInfo(
    val persona: String,
    val lastMessageId: Long,
    val lastRole: String,
    val lastContentType: String,
    val lastContent: String,
    val lastTime: String
)
