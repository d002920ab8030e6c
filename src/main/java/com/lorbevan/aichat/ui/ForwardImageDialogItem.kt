/*
 * Sends the given image to one character when its row is tapped, then reports the result and
 * closes. A tap sets sending, launches Api.sendChatImage on the dialog's scope, shows a toast with
 * the result and then calls onDismiss. While sending, the row ignores taps and shows a spinner. A
 * character of type custom uses its uploaded avatar; any other type uses the built-in map.
 */
package com.lorbevan.aichat.ui

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.CharacterAvatars
import com.lorbevan.aichat.CharacterInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 转发列表里的一行：头像 + 名字。点击后发送图片，结束后提示结果并关闭对话框。
 * scope 属于对话框，所以等发送完成才调用 onDismiss，否则请求会随对话框一起被取消。
 */
@Composable
fun ForwardImageDialogItem(
    character: CharacterInfo,
    scope: CoroutineScope,
    token: String,
    imageBase64: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // 发送中不再响应点击，避免重复转发。
    var sending by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = !sending) {
                // Set before the request starts, so the next recomposition disables the row and
                // shows the spinner.
                sending = true
                scope.launch {
                    // Addresses the image by character.name. Success and failure both end in a
                    // toast.
                    when (val r = Api.sendChatImage(token, character.name, imageBase64)) {
                        is ApiResult.Success -> Toast.makeText(context, "已转发", Toast.LENGTH_SHORT).show()
                        is ApiResult.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                    }
                    // Reset before dismissing, so the row is tappable again if the dialog stays
                    // open.
                    sending = false
                    // Called on both outcomes, after the toast.
                    onDismiss()
                }
            }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 自定义角色用上传的头像，内置角色按名字找图片资源。
        if (character.type == "custom") {
            UserAvatar(character.avatar, Modifier.size(36.dp), 10.dp)
        } else {
            CharacterAvatar(CharacterAvatars.map[character.name], Modifier.size(36.dp), 10.dp)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the name fill the middle and keeps the spinner at the right edge.
        Text(
            character.name,
            modifier = Modifier.weight(1f),
            color = WinTextDark,
            style = MaterialTheme.typography.bodyLarge
        )
        if (sending) {
            CircularProgressIndicator(Modifier.size(18.dp), color = WinBlue, strokeWidth = 2.dp)
        }
    }
}
