/*
 * Draws a wallpaper image cropped to fill the box, then a translucent scrim over it, on top of a
 * WinLightGray fill. Its size comes from the caller's modifier, since both layers just fill the
 * outer Box.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
fun WallpaperBackground(resId: Int, modifier: Modifier = Modifier) {
    // The gray fill sits behind the image and shows through any transparent pixels in it.
    Box(modifier = modifier.background(WinLightGray)) {
        // Crop keeps the aspect ratio and clips whatever overflows; the null description marks the
        // image as decorative.
        Image(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Translucent overlay drawn on top of the wallpaper image
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(WallpaperScrim)
        )
    }
}
