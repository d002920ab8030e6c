/*
 * Draws the "no wallpaper" choice as a WallpaperThumb filled with plain white. It is selected when
 * the current index is -1 and reports -1 when tapped, so -1 never indexes the wallpaper list.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** “纯白”壁纸选项，即不用壁纸，序号为 -1。 */
@Composable
fun LazyItemScope.WhiteWallpaperItem(
    wallpaperIndex: Int,
    onWallpaperChanged: (Int) -> Unit,
) {
    WallpaperThumb("纯白", selected = wallpaperIndex == -1, onClick = { onWallpaperChanged(-1) }) {
        Box(Modifier.fillMaxSize().background(Color.White))
    }
}
