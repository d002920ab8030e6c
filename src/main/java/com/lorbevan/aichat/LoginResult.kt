/*
 * Carries the token, username, email and admin flag returned by a login.
 */
package com.lorbevan.aichat

data class LoginResult(
    val token: String,
    val username: String,
    val email: String,
    val isAdmin: Boolean,
)
