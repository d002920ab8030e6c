/*
 * Immutable value record for one call signal: its id, sender id, type string and data payload.
 */
package com.lorbevan.aichat

data class CallSignal(
    val id: Long,
    val fromId: Long,
    val type: String,
    val data: String
)
