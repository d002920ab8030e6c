/*
 * Delegates avatar bitmap encoding to bitmapToBase64Jpeg and returns its string.
 */
package com.lorbevan.aichat.ui

import android.graphics.Bitmap

internal fun encodeAvatar(bmp: Bitmap): String = bitmapToBase64Jpeg(bmp)
