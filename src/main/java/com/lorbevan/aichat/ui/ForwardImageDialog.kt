/*
 * Shows a dialog that loads the character list once. It hands the list, the image and a
 * dialog-level coroutine scope to ForwardImageDialogContent for display. loading and characters
 * are MutableState, so the content updates when the fetch completes.
 */
package com.lorbevan.aichat.ui

import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.CharacterInfo

/**
 * 把图片转发给某个 AI 角色：打开时加载角色列表，点中一行即发送。
 */
@Composable
fun ForwardImageDialog(token: String, base64: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val characters = remember { mutableStateOf<List<CharacterInfo>>(emptyList()) }

    // A failed fetch shows a toast and leaves the list empty.
    LaunchedEffect(Unit) {
        when (val r = Api.fetchCharacters()) {
            is ApiResult.Success -> characters.value = r.data
            is ApiResult.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
        // Cleared on success and on failure alike, so loading always ends.
        loading.value = false
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = GlassWhite) {
            ForwardImageDialogContent.Content(scope, token, base64, onDismiss, loading, characters)
        }
    }
}
