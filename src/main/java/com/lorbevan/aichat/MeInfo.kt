/*
 * Holds the current user's profile as one immutable value, including the message count and message
 * limit fields.
 */
package com.lorbevan.aichat

data class MeInfo(
    val id: Long,
    val username: String,
    val email: String,
    val persona: String,
    val nickname: String,
    val avatar: String,
    val isAdmin: Boolean,
    val messageCount: Int,
    val messageLimit: Int,
    val signature: String,
    val gender: String,
    val company: String,
    val address: String,
    val ipLocation: String,
)
