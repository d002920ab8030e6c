/*
 * Holds a user's full profile fields, including signature and IP location.
 */
package com.lorbevan.aichat

data class UserProfile(
    val id: Long, val username: String, val nickname: String, val avatar: String, val signature: String,
    val gender: String, val company: String, val address: String, val ipLocation: String
)
