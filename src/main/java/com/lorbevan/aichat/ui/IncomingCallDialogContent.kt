/*
 * Lays out the body of an incoming-call prompt: the caller's avatar and name sit above two
 * equal-width buttons, and the user's choice goes back through the reject and answer callbacks.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorbevan.aichat.IncomingCall

@Composable
fun IncomingCallDialogContent(
    call: IncomingCall,
    onReject: () -> Unit,
    onAnswer: () -> Unit
) {
    Column(
        modifier = Modifier.padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UserAvatar(call.avatar, Modifier.size(72.dp), 18.dp)
        Spacer(Modifier.height(12.dp))
        // Falls back to the username when the nickname is empty or only whitespace, so a nickname
        // of "  " shows the username instead.
        Text(call.nickname.ifBlank { call.username }, color = WinTextDark, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text("邀请你语音通话...", color = WinTextGray, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // weight(1f) on both buttons splits the row's width evenly, so the reject and answer
            // buttons stay the same size.
            ScaleButton(onReject, Modifier.weight(1f)) { Text("拒绝") }
            ScaleButton(onAnswer, Modifier.weight(1f)) { Text("接听") }
        }
    }
}
