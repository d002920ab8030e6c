/*
 * Hosts the Compose UI. It turns intents that carry a direct-message peer into a pending open
 * request in DmNotifState, both at launch and when a new intent reaches the running activity.
 */
package com.lorbevan.aichat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleDmIntent(intent)
        setContent {
            AppRoot()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This makes later getIntent calls return the newer intent, not the one that started the
        // activity.
        setIntent(intent)
        handleDmIntent(intent)
    }

    private fun handleDmIntent(intent: Intent?) {
        val peerId = intent?.getLongExtra("dm_peer_id", 0L) ?: 0L
        // A missing peer id reads as 0, so only positive ids count as a request to open a
        // conversation.
        if (peerId <= 0L) return
        val peerName = intent?.getStringExtra("dm_peer_name") ?: ""
        val peerAvatar = intent?.getStringExtra("dm_peer_avatar") ?: ""
        // 交给 Compose 层打开该私信会话
        DmNotifState.pendingOpen.value = DmNotifState.PendingDm(peerId, peerName, peerAvatar)
    }
}
