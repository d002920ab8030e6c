/*
 * Runs as a foreground service that checks the server every 30 seconds for unread direct messages
 * newer than a saved message id. For each one, it posts a notification and counts it as unread,
 * unless it comes from the conversation that is open right now. onCreate shows the running
 * notification and starts one coroutine loop on the IO dispatcher, and onDestroy cancels it. The
 * highest id seen is kept in memory and also saved to preferences, so a restart picks up after it.
 */
package com.lorbevan.aichat

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DmPollingService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and onDestroy cancels
     * the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("dm_notif", MODE_PRIVATE)
    }

    override fun onCreate() {
        super.onCreate()
        NotifHelper.ensureChannel(this)
        startForeground(1, NotifHelper.buildRunningNotification(this))
        startPolling()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        pollJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private fun startPolling() {
        // Guard so that only one polling loop runs for each service instance.
        if (pollJob != null) return
        pollJob = scope.launch {
            var lastAfter = prefs.getLong(KEY_LAST_AFTER, 0L)
            while (isActive) {
                // runCatching stops an exception from ending the loop, and the delay below still
                // runs, so the next try comes 30 seconds later.
                runCatching {
                    val token = AuthStore.loadToken(this@DmPollingService)
                    if (token != null) {
                        when (val r = Api.fetchUnreadDm(token, lastAfter)) {
                            is ApiResult.Success -> {
                                for (m in r.data) {
                                    // The cursor moves past every message, skipped ones too, so
                                    // they are not fetched again; for example, lastAfter 5 with
                                    // ids 7, 12 and 9 ends at 12.
                                    lastAfter = maxOf(lastAfter, m.id)
                                    // 如果这个来自当前正在查看的对话，跳过通知
                                    if (m.senderId == DmNotifState.currentOpenPeer) continue
                                    NotifHelper.showDmNotification(
                                        this@DmPollingService,
                                        m.senderId,
                                        m.nickname.ifBlank { m.username },
                                        m.avatar,
                                        m.content
                                    )
                                    DmNotifState.incrementUnread(m.senderId)
                                }
                                // The cursor is saved only when something arrived, so there is no
                                // write on every empty poll.
                                if (r.data.isNotEmpty()) {
                                    prefs.edit().putLong(KEY_LAST_AFTER, lastAfter).apply()
                                }
                            }
                            is ApiResult.Error -> { /* 静默忽略轮询错误 */ }
                        }
                    }
                }
                delay(30_000)
            }
        }
    }

    companion object {
        private const val KEY_LAST_AFTER = "dm_last_after"
    }
}
