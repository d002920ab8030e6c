/*
 * Posts the JSON object's string form as the body with jsonType to baseUrl plus path on the IO
 * dispatcher, adding a Bearer header only when token is non-null.
 */
package com.lorbevan.aichat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun Api.postJson(path: String, body: JSONObject, token: String?): JSONObject {
    return withContext(Dispatchers.IO) {
        val b = Request.Builder().url(baseUrl + path)
            .post(body.toString().toRequestBody(jsonType))
        if (token != null) b.header("Authorization", "Bearer $token")
        execute(b.build())
    }
}
