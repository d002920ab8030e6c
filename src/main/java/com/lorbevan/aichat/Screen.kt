/*
 * Lists the top-level screens. Home carries the token and username.
 */
package com.lorbevan.aichat

sealed class Screen {
    object Login : Screen()
    data class Home(val token: String, val username: String) : Screen()
}
