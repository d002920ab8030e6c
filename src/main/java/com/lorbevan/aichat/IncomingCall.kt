/*
 * Holds the call id and the caller's identity for an incoming call.
 */
package com.lorbevan.aichat

data class IncomingCall(
    val callId: Long,
    val callerId: Long,
    val username: String,
    val nickname: String,
    val avatar: String,
)
