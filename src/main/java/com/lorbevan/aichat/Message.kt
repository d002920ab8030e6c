/*
 * Holds one chat message with its role, content type, content and time.
 */
package com.lorbevan.aichat

data class Message(val id: Long, val role: String, val contentType: String, val content: String, val createdAt: String)
