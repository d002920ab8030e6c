/*
 * Hands any broadcast it gets to UpdateManager.installFromCache and ignores the intent's action
 * and extras.
 */
package com.lorbevan.aichat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        UpdateManager.installFromCache(context)
    }
}
