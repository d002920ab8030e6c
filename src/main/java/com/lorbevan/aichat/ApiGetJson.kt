/*
 * Issues a GET to baseUrl plus path on the IO dispatcher, adding a Bearer header only for a
 * non-null token.
 */
package com.lorbevan.aichat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun Api.getJson(path: String, token: String?): JSONObject {
    return withContext(Dispatchers.IO) {
        val b = Request.Builder().url(baseUrl + path)
        if (token != null) b.header("Authorization", "Bearer $token")
        execute(b.build())
    }
}
