/*
 * Builds the centred header of a user's space from plain strings. Lines whose value is blank are
 * hidden, and placeholders stand in for missing fields.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** 空间页头部：头像、昵称、@用户名、IP 属地和简介。 */
@Composable
fun SpaceCover(avatar: String, nickname: String, username: String, ipLocation: String, signature: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An 88dp avatar with 22dp corners; UserAvatar shows the default icon when avatar is blank
        // or cannot be decoded.
        UserAvatar(avatar, Modifier.size(88.dp), 22.dp)
        Spacer(Modifier.height(12.dp))
        // 昵称为空时显示用户名
        Text(nickname.ifBlank { username }, style = MaterialTheme.typography.headlineSmall, color = WinTextDark)
        // Example: with a blank nickname and username "abc", the title reads "abc" and the line
        // below reads "@abc", so the username appears twice.
        if (username.isNotBlank()) {
            Text("@$username", style = MaterialTheme.typography.bodyMedium, color = WinTextGray)
        }
        // The IP location line and its 4dp spacer are both skipped when blank, so no gap is left.
        if (ipLocation.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("IP属地：$ipLocation", style = MaterialTheme.typography.labelSmall, color = WinTextGray)
        }
        Spacer(Modifier.height(8.dp))
        // A non-blank signature is wrapped in corner brackets and shown in dark text; a blank one
        // shows a grey placeholder sentence instead.
        Text(
            if (signature.isNotBlank()) "「$signature」" else "这个人很懒，还没有写简介。",
            style = MaterialTheme.typography.bodyMedium,
            color = if (signature.isNotBlank()) WinTextDark else WinTextGray,
            textAlign = TextAlign.Center
        )
    }
}
