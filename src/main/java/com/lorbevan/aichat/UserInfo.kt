/*
 * Holds basic user fields. displayName uses username when nickname is blank.
 */
package com.lorbevan.aichat

data class UserInfo(val id: Long, val username: String, val nickname: String, val avatar: String) {
    val displayName: String get() = nickname.ifBlank { username }
}
