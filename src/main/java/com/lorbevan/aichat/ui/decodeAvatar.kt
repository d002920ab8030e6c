package com.lorbevan.aichat.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** 读取并缩放头像图片，读取失败时返回 null。 */
internal fun decodeAvatar(context: Context, uri: Uri): Bitmap? = decodeAndResize(context, uri, 256)
