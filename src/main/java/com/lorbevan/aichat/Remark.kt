/*
 * Pairs a user id with the remark name that RemarkStore keeps for them.
 */
package com.lorbevan.aichat

data class Remark(val targetId: Long, val remark: String)
