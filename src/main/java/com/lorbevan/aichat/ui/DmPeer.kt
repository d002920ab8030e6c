package com.lorbevan.aichat.ui

/** 私信对象：对方 id、显示名、头像（Base64）。 */
data class DmPeer(val userId: Long, val displayName: String, val avatar: String)
