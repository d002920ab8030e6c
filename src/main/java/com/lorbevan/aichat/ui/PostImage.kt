/*
 * Shows a post image decoded from Base64 at up to 512 pixels on the long side. If decoding fails,
 * it shows a broken-image icon in the same box instead.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * 帖子图片：image 是发帖时上传的 Base64 图片文字。无法解码时只留一个占位框。
 */
@Composable
fun PostImage(
    image: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    // The decode runs inside composition, once for each distinct image string.
    val bitmap = remember(image) { decodeBase64Resized(image, 512) }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    } else {
        // The fallback reuses modifier, so the placeholder gets the same size, clip and click
        // handling the caller gave the image.
        Box(modifier, contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.BrokenImage, contentDescription = contentDescription, tint = WinTextGray)
        }
    }
}
