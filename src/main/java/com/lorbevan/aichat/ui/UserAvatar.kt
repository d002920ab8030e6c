/*
 * Draws avatars from either Base64 user images or bundled drawable resources. Both public
 * composables turn their source into an optional Painter and pass it to AvatarImage, which clips
 * it to the rounded shape or falls back to a person icon. As a result both kinds of avatar share
 * one shape and one fallback.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 用户头像：avatar 是 Base64 图片文字。为空或无法解码时显示默认头像。
 * 尺寸由 modifier 决定，corner 是圆角半径。
 */
@Composable
fun UserAvatar(avatar: String, modifier: Modifier = Modifier, corner: Dp = 12.dp) {
    // Decoded once per avatar string and capped at 256 pixels on the long side, smaller than the
    // 512 used for post images.
    val bitmap = remember(avatar) { decodeBase64Resized(avatar, 256) }
    AvatarImage(bitmap?.let { BitmapPainter(it.asImageBitmap()) }, modifier, corner)
}

/** 内置角色头像：resId 来自 CharacterAvatars.map，为 null 时显示默认头像。 */
@Composable
fun CharacterAvatar(resId: Int?, modifier: Modifier = Modifier, corner: Dp = 12.dp) {
    // painterResource is called only for a non-null id; null goes straight to the fallback.
    AvatarImage(resId?.let { painterResource(it) }, modifier, corner)
}

/** 裁成圆角的头像图片；没有图片时显示默认头像。 */
@Composable
private fun AvatarImage(painter: Painter?, modifier: Modifier, corner: Dp) {
    val shape = RoundedCornerShape(corner)
    // ContentScale.Crop fills the modifier's box, so a non-square image is cut to fit rather than
    // letterboxed.
    if (painter != null) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = modifier.clip(shape),
            contentScale = ContentScale.Crop
        )
    } else {
        AvatarFallback(modifier, shape)
    }
}

/** 默认头像：浅色底上的人像图标。 */
@Composable
private fun AvatarFallback(modifier: Modifier, shape: Shape) {
    // The clip comes before the background, so the fill follows the rounded shape. The icon takes
    // 60% of the box, for example about 53dp in an 88dp avatar.
    Box(
        modifier = modifier.clip(shape).background(GlassWhiteSoft),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.6f),
            tint = WinTextGray
        )
    }
}
