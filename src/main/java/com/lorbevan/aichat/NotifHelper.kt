/*
 * Builds and posts the app's notifications on the single channel CHANNEL_ID. On Android O and
 * later, ensureChannel must run before posting. A direct-message notification carries the peer's
 * id, name and avatar as extras for MainActivity. The running notification is an ongoing one that
 * is returned to the caller, not posted here.
 */
package com.lorbevan.aichat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** 通知：私信提醒（点击打开对应私信）与后台服务的常驻通知。 */
object NotifHelper {
    const val CHANNEL_ID = "aichat"

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26, so older versions need none. Calling this again with
        // the same id creates no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "私信与更新", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    fun buildRunningNotification(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("正在接收私信")
            .setOngoing(true)
            .build()

    fun showDmNotification(context: Context, peerId: Long, name: String, avatar: String, content: String) {
        // Extras are not part of PendingIntent matching. With one shared request code,
        // FLAG_UPDATE_CURRENT would give every notification the latest peer's extras.
        val intent = Intent(context, MainActivity::class.java).apply {
            // SINGLE_TOP hands the tap to a MainActivity already at the top through onNewIntent,
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("dm_peer_id", peerId)
            putExtra("dm_peer_name", name)
            putExtra("dm_peer_avatar", avatar)
        }
        // 每个会话一个 requestCode，点击时打开的是该会话
        val pending = PendingIntent.getActivity(
            context, peerId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Posted under peerId.toInt() + 100, so each peer has one notification that a newer
        // message replaces. For example, peer 5 uses id 105.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(name)
            .setContentText(content)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(peerId.toInt() + 100, notification)
    }
}
