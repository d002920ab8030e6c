/*
 * Draws the floating pill shown while a call is minimized. It reads the peer name and elapsed
 * seconds from CallManager.State each time it recomposes, and hands control back through onExpand
 * when tapped. It fills its parent by itself, so callers place it as an overlay layer instead of
 * giving it a size.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.CallManager

/** 通话最小化后的悬浮小窗：右上角显示对方名字和时长，点击回到通话界面。 */
@Composable
fun MinimizedCallBubble(callState: CallManager.State, onExpand: () -> Unit) {
    // 自带铺满的外层 Box，小窗停在右上角，避开顶栏
    Box(
        modifier = Modifier.fillMaxSize().padding(top = 72.dp, end = 12.dp),
        contentAlignment = Alignment.TopEnd
    ) {
        // The clickable Surface overload gives the pill its own ripple and touch handling; the
        // full-size Box around it has no click handler.
        Surface(
            onClick = onExpand,
            shape = RoundedCornerShape(20.dp),
            color = WinBlue,
            contentColor = Color.White,
            shadowElevation = 6.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon carries the accessibility label; the name and time are read as plain
                // text.
                Icon(Icons.Filled.Call, contentDescription = "通话中", modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // widthIn(max = 120dp) together with a single line and an ellipsis stops long
                // names from stretching the pill across the screen.
                Text(
                    callState.peerName,
                    modifier = Modifier.widthIn(max = 120.dp),
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(8.dp))
                // formatCallTime turns durationSeconds into the displayed duration.
                Text(formatCallTime(callState.durationSeconds), style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
