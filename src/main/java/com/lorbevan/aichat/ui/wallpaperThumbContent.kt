package com.lorbevan.aichat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.lorbevan.aichat.Wallpapers

/** 第 index 张壁纸的缩略图内容，交给 [WallpaperThumb] 显示。 */
fun wallpaperThumbContent(index: Int): @Composable () -> Unit = {
    Image(
        painter = painterResource(Wallpapers.list[index]),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize()
    )
}
