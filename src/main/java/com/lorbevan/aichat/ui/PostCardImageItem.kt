/*
 * Renders one thumbnail from a post's image list and reports that image's Base64 text when tapped,
 * for example so the caller can open the full viewer.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** 帖子卡片里的一张图片（100dp 圆角缩略图），点击把这张图交给 onClick。 */
@Composable
fun PostCardImageItem(images: List<String>, index: Int, onClick: (String) -> Unit) {
    // index must lie within images; an out-of-range index throws here.
    val img = images[index]
    // clip comes before background, so the grey placeholder fill also gets the rounded corners.
    PostImage(img, contentDescription = "",
        modifier = Modifier.size(100.dp).clip(RoundedCornerShape(6.dp)).background(WinLightGray)
            .clickable { onClick(img) },
        contentScale = ContentScale.Crop)
}
