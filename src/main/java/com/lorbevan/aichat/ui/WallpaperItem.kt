/*
 * Renders one lazy-list wallpaper option, selected when its index matches wallpaperIndex; tapping
 * it reports its own index.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 单个壁纸选项，缩略图交给 [WallpaperThumb]。 */
@Composable
fun LazyItemScope.WallpaperItem(
    index: Int,
    wallpaperIndex: Int,
    onWallpaperChanged: (Int) -> Unit,
) {
    val content = wallpaperThumbContent(index)
    // Labels are one-based, so index 0 reads 壁纸 1.
    val label = "壁纸 ${index + 1}"
    val selected = wallpaperIndex == index

    WallpaperThumb(label, selected, { onWallpaperChanged(index) }, content)
}
