/*
 * Shows one Base64 image full screen on black inside a Dialog, decoded at up to 2048 pixels on the
 * long side. It shows a text notice when decoding fails and can add a forward button.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 全屏看图：点任意处关闭。给了 onForward 时右下角多一个“转发”按钮，
 * 它只调用 onForward，转发对话框由调用方自己打开。
 */
@Composable
fun ImageViewerDialog(
    base64: String,
    onDismiss: () -> Unit,
    onForward: (() -> Unit)? = null
) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of taking the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Keyed on base64, so the decode runs once per image rather than on every recomposition.
        // The 2048 cap is larger than the 512 used for post thumbnails and the 256 used for
        // avatars.
        val bitmap = remember(base64) { decodeBase64Resized(base64, 2048) }
        // The whole black area is clickable with no ripple, so any tap, including a tap on the
        // image, dismisses the viewer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.Center
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text("图片无法显示", color = Color.White)
            }
            // The button is a child of the clickable Box and handles its own clicks, so tapping it
            // calls onForward without also dismissing. It does not close the viewer by itself.
            if (onForward != null) {
                ScaleButton(
                    onClick = onForward,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp)
                ) { Text("转发") }
            }
        }
    }
}
