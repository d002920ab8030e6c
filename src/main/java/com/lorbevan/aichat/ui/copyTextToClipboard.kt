/*
 * Puts a string on the system clipboard as a single plain-text item, which readers take as item 0.
 * It then confirms with a short toast, so it must run on a thread with a Looper.
 */
package com.lorbevan.aichat.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/** 把文字放进系统剪贴板，并提示“已复制”。 */
fun copyTextToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}
