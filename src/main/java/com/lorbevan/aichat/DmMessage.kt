/*
 * Holds one direct message with sender, receiver, content type and time.
 */
package com.lorbevan.aichat

data class DmMessage(val id: Long, val senderId: Long, val receiverId: Long, val contentType: String, val content: String, val createdAt: String)
