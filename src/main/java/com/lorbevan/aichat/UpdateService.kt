/*
 * Runs the download held in UpdateManager.pendingUpdate as a foreground service and reports it on
 * one notification id. Progress redraws only while the phase is DOWNLOADING. When the download
 * returns, the progress notification is replaced by a final one. Its text, and whether tapping it
 * broadcasts to InstallReceiver, depend on whether UpdateManager.progress reached DONE.
 */
package com.lorbevan.aichat

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 前台下载服务：通知栏显示进度，跑 UpdateManager.downloadAndInstall，完成后自行停止。 */
class UpdateService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotifHelper.ensureChannel(this)
        // Called before the null check, so even a start with nothing pending goes foreground first
        // and then stops.
        startForeground(NOTIF_ID, progressNotification(0, 0))
        val info = UpdateManager.pendingUpdate
        if (info == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        scope.launch {
            UpdateManager.downloadAndInstall(this@UpdateService, info) { p ->
                if (p.phase == UpdateManager.Phase.DOWNLOADING) nm.notify(NOTIF_ID, progressNotification(p.downloaded, p.total))
            }
            // Removes the progress notification. The result below reuses NOTIF_ID as an ordinary
            // notification that a tap dismisses.
            stopForeground(STOP_FOREGROUND_REMOVE)
            val done = UpdateManager.progress.value.phase == UpdateManager.Phase.DONE
            // 下载完成：点击通知交给 InstallReceiver 从缓存安装
            val pending = PendingIntent.getBroadcast(
                this@UpdateService, 0, Intent(this@UpdateService, InstallReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            nm.notify(NOTIF_ID, NotificationCompat.Builder(this@UpdateService, NotifHelper.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(if (done) "更新已下载，点击安装" else "更新失败")
                .apply { if (done) setContentIntent(pending) }
                .setAutoCancel(true)
                .build())
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            stopSelf(startId)
        }
        // With START_NOT_STICKY, the service is not recreated if the system kills the process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope also cancels a download still in progress.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * A total of 0 or less gives an indeterminate bar. Otherwise the bar shows downloaded against
     * total, for example 512 of 2048.
     */
    private fun progressNotification(downloaded: Long, total: Long) =
        NotificationCompat.Builder(this, NotifHelper.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("正在下载更新")
            .setProgress(total.toInt().coerceAtLeast(0), downloaded.toInt(), total <= 0)
            .setOngoing(true)
            .build()

    companion object {
        private const val NOTIF_ID = 2
    }
}
