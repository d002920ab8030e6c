/*
 * Converts images between Base64 text and size-capped Bitmaps. Decoding from Base64 or from a
 * content Uri both go through decodeScaled, which limits memory before the final scaling, and
 * bitmapToBase64Jpeg turns a bitmap back into upload text.
 */
package com.lorbevan.aichat.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * 把 Base64 图片文字解码为 Bitmap，长边缩到 maxSize 以内。空串或解码失败时返回 null。
 * Base64.DEFAULT 同时接受带换行和 NO_WRAP 的文字；带 "data:...;base64," 前缀的也可以。
 */
fun decodeBase64Resized(base64: String, maxSize: Int): Bitmap? {
    if (base64.isBlank()) return null
    return try {
        // substringAfter returns the whole string when the marker is absent, so plain Base64
        // passes through unchanged.
        val bytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
        decodeScaled(maxSize) { opts -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }
    } catch (e: Exception) {
        null
    }
}

/** 通过 contentResolver 读取图片并缩到 maxSize 以内，读取失败时返回 null。 */
fun decodeAndResize(context: Context, uri: Uri, maxSize: Int): Bitmap? = try {
    // The lambda opens a fresh stream on each call, because decodeScaled decodes twice and a
    // stream that has been read cannot be read again.
    decodeScaled(maxSize) { opts ->
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }
} catch (e: Exception) {
    null
}

/** 压成 JPEG（质量 85）后转为单行 Base64 文字。 */
fun bitmapToBase64Jpeg(bitmap: Bitmap): String {
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/**
 * decode 会被调用两次：第一次只读尺寸，第二次按 2 的幂降采样，避免大图占满内存；
 * 最后再精确缩放到长边不超过 maxSize。
 */
private fun decodeScaled(maxSize: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(bounds)
    // Input that is not an image leaves the bounds at zero or below, so null is returned before
    // the second decode.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // Example: 4000x3000 with maxSize 1024: 4000/2 = 2000 ≥ 1024 gives sample 2, then 4000/4 =
    // 1000 < 1024 stops, so it decodes at 2000x1500. A maxSize of 0 or less skips downsampling.
    while (maxSize > 0 && maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val bitmap = decode(opts) ?: return null
    val longSide = maxOf(bitmap.width, bitmap.height)
    if (longSide <= maxSize) return bitmap
    // Continuing the example: scale = 1024/2000 = 0.512, which gives 1024x768. coerceAtLeast(1)
    // stops a very thin image from getting a zero dimension.
    val scale = maxSize.toFloat() / longSide
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true
    )
}
