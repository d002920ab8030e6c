/*
 * Decodes the avatar URI and encodes it on the IO dispatcher, then stores the resulting string in
 * avatarBase64.
 */
package com.lorbevan.aichat.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAvatar(
    context: Context,
    uri: Uri,
    avatarBase64: MutableState<String>,
) {
    // A null decode returns early and leaves avatarBase64 unchanged.
    val bmp = withContext(Dispatchers.IO) { decodeAvatar(context, uri) } ?: return
    val encoded = withContext(Dispatchers.IO) { encodeAvatar(bmp) }
    avatarBase64.value = encoded
}
