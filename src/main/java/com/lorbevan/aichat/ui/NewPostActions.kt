/*
 * Helpers for the new-post screen. pickImages turns picked Uris into upload-ready Base64 JPEGs
 * under a four-image cap, and submit sends the post and reports the result through setter
 * callbacks, so the screen keeps ownership of all its state.
 */
package com.lorbevan.aichat.ui

import android.content.Context
import android.net.Uri
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把选中的图片转成 Base64 JPEG（最长边 1024）追加到 images 后面，总数最多 4 张。读不出来的图片跳过。
 */
suspend fun pickImages(uris: List<Uri>, images: List<String>, context: Context): List<String> {
    // Example: with 3 images already attached, room is 1, so at most one image is added however
    // many were picked.
    val room = 4 - images.size
    if (room <= 0) return images
    // Decoding and compressing read from storage and use CPU, so they run on the IO dispatcher
    // instead of the caller's context.
    val added = withContext(Dispatchers.IO) {
        // The sequence is lazy, so decoding stops once room images have succeeded. Unreadable Uris
        // are dropped by mapNotNull and do not use up a slot.
        uris.asSequence()
            .mapNotNull { uri -> decodeAndResize(context, uri, 1024)?.let { bitmapToBase64Jpeg(it) } }
            .take(room)
            .toList()
    }
    return images + added
}

/**
 * 发布帖子。图片只在 hasImg 时发送，投票只在 hasPoll 时发送。
 * 成功：清空图片和投票问题，然后调用 onPosted；失败：显示错误并结束发布中状态。
 */
suspend fun submit(
    token: String,
    txt: String,
    hasImg: Boolean,
    hasPoll: Boolean,
    validOpts: List<String>,
    images: List<String>,
    pollQuestion: String,
    onPosted: () -> Unit,
    setImages: (List<String>) -> Unit,
    setPollQuestion: (String) -> Unit,
    setError: (String?) -> Unit,
    setPosting: (Boolean) -> Unit,
) {
    val r = Api.createPost(
        token, txt,
        images = if (hasImg) images else null,
        pollQuestion = if (hasPoll) pollQuestion else null,
        pollOptions = if (hasPoll) validOpts else null
    )
    when (r) {
        is ApiResult.Success -> {
            setImages(emptyList())
            setPollQuestion("")
            onPosted()
        }
        is ApiResult.Error -> {
            setError(r.message)
            setPosting(false)
        }
    }
}
