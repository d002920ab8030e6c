/*
 * Checks for updates, then either passes a found update to onUpdateFound or shows a short toast,
 * and finally clears checkingUpdate.
 */
package com.lorbevan.aichat.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorbevan.aichat.UpdateInfo
import com.lorbevan.aichat.UpdateManager

internal suspend fun checkForUpdateAndNotify(
    context: Context,
    checkingUpdate: MutableState<Boolean>,
    onUpdateFound: (UpdateInfo) -> Unit,
) {
    when (val r = UpdateManager.checkForUpdate()) {
        is UpdateManager.CheckResult.Available -> onUpdateFound(r.info)
        is UpdateManager.CheckResult.UpToDate ->
            Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
        is UpdateManager.CheckResult.Failed ->
            Toast.makeText(context, "检查失败: ${r.message}", Toast.LENGTH_SHORT).show()
    }

    // Runs after all three result branches, so the flag clears whether or not an update was found.
    checkingUpdate.value = false
}
