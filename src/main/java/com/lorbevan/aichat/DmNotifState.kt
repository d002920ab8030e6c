/*
 * Holds direct-message state shared across the app in flows and a volatile field. Each change
 * assigns a new map, so StateFlow collectors see it.
 */
package com.lorbevan.aichat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 私信通知的全局状态：当前打开的会话、各会话未读数、通知点击待打开的会话。 */
object DmNotifState {
    data class PendingDm(val id: Long, val name: String, val avatar: String)

    @Volatile
    var currentOpenPeer: Long? = null
        private set

    private val _unread = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val unread: StateFlow<Map<Long, Int>> = _unread.asStateFlow()

    val pendingOpen = MutableStateFlow<PendingDm?>(null)

    fun setCurrentOpenPeer(peerId: Long?) {
        currentOpenPeer = peerId
    }

    fun incrementUnread(peerId: Long) {
        // `to` binds after `+`, so the pair is peer to count+1. For example, {7=2} becomes {7=3},
        // and a new peer 9 gets 1.
        _unread.value = _unread.value + (peerId to (_unread.value[peerId] ?: 0) + 1)
    }

    fun clearUnread(peerId: Long) {
        _unread.value = _unread.value - peerId
    }
}
