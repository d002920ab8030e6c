/*
 * Draws a full-screen call view from a CallManager.State and reports the two button taps to the
 * caller. formatCallTime splits whole seconds into zero-padded minutes and seconds. Minutes are
 * not capped at 59, so 3725 seconds shows 62:05. The screen only reads the state and leaves
 * minimizing and hanging up to onMinimize and onHangUp.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.CallManager

/** 通话时长 mm:ss，例如 65 秒为 "01:05"。 */
internal fun formatCallTime(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

/** 全屏通话界面：对方头像和名字、通话状态、时长，底部“最小化”和“挂断”。 */
@Composable
fun CallScreen(callState: CallManager.State, onMinimize: () -> Unit, onHangUp: () -> Unit) {
    // With indication set to null, the swallowed taps show no ripple.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GlassWhite)
            // 吃掉点击，不漏到下面的页面
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This spacer and the weighted one below share the free height equally, which centres the
        // avatar, name and status block.
        Spacer(Modifier.weight(1f))
        UserAvatar(callState.peerAvatar, Modifier.size(96.dp), 24.dp)
        Spacer(Modifier.height(16.dp))
        Text(callState.peerName, style = MaterialTheme.typography.headlineSmall, color = WinTextDark)
        Spacer(Modifier.height(8.dp))
        // Only OUTGOING and ACTIVE have a label. Any other phase leaves an empty line that still
        // takes up its height.
        val phaseText = when (callState.phase) {
            CallManager.Phase.OUTGOING -> "正在呼叫..."
            CallManager.Phase.ACTIVE -> "通话中"
            else -> ""
        }
        Text(phaseText, style = MaterialTheme.typography.bodyLarge, color = WinTextGray)
        Spacer(Modifier.height(4.dp))
        // Shown in every phase. A duration of 0 reads 00:00.
        Text(formatCallTime(callState.durationSeconds), style = MaterialTheme.typography.titleMedium, color = WinTextDark)
        // The error text and its spacer appear only while error is non-null.
        callState.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.weight(1f))
        // Both buttons take weight 1, so they split the width evenly with 16 dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ScaleButton(onMinimize, Modifier.weight(1f)) { Text("最小化") }
            // A plain Button rather than ScaleButton, with fixed red and white colours for
            // hang-up.
            Button(
                onClick = onHangUp,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935), contentColor = Color.White)
            ) { Text("挂断") }
        }
        Spacer(Modifier.height(24.dp))
    }
}
