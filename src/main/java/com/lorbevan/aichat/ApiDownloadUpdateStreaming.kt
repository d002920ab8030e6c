/*
 * Downloads the update package, copying the body in 8192-byte chunks into memory and reporting the
 * running byte total after each read. Unlike downloadUpdate, a failed status or missing body
 * throws via error() to the caller.
 */
package com.lorbevan.aichat

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 流式下载更新包，每读到一块数据回调已下载字节数，最终返回全部字节。 */
suspend fun Api.downloadUpdateStreaming(onProgress: (Long) -> Unit): ByteArray {
    return withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(baseUrl + "/api/update/download")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("下载失败: HTTP ${resp.code}")
            val body = resp.body ?: error("下载失败: 空响应")
            val src = body.source()
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var downloaded = 0L
            while (true) {
                val r = src.read(buf)
                if (r == -1) break
                out.write(buf, 0, r)
                downloaded += r
                // Runs on the IO thread; reads of 8192, 8192 and 3616 bytes report 8192, 16384,
                // then 20000.
                onProgress(downloaded)
            }
            return@withContext out.toByteArray()
        }
    }
}
