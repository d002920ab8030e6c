/*
 * Fetches the update package in one blocking read on the IO dispatcher and never throws: HTTP
 * failures and exceptions become ApiResult.Error, while a missing body yields an empty byte array.
 */
package com.lorbevan.aichat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun Api.downloadUpdate(): ApiResult<ByteArray> {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(baseUrl + "/api/update/download")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext ApiResult.Error("下载失败: HTTP ${resp.code}")
                ApiResult.Success(resp.body?.bytes() ?: ByteArray(0))
            }
        } catch (e: Exception) {
            ApiResult.Error("下载失败: ${e.message ?: "未知错误"}")
        }
    }
}
