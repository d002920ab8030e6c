/*
 * Persists the login session in private SharedPreferences: saveSession XOR-masks the token with
 * XOR_KEY via NativeToken.xorBytes, Base64-encodes it and stores it beside the plain username;
 * loadToken decodes and passes the bytes through the same call and key. clear wipes the whole
 * preference file, so token and username go together.
 */
package com.lorbevan.aichat

import android.content.Context
import android.util.Base64

/** 会话（Token）持久化。
 *  XOR-90 + Base64 混淆 Token（不明文落盘）。读不到 / 解码失败一律返回 null。 */
object AuthStore {
    private const val PREFS = "touhou_aichat_auth"
    private const val KEY_TOKEN = "token_obf"       // 混淆存储（非明文 token）
    private const val KEY_USERNAME = "username"
    private const val XOR_KEY: Byte = 0x5A

    /** 保存 token（混淆）+ 用户名 */
    fun saveSession(ctx: Context, token: String, username: String) {
        val obf = NativeToken.xorBytes(token.toByteArray(Charsets.UTF_8), XOR_KEY)
        // NO_WRAP omits line breaks; loadToken decodes with the same flag.
        val b64 = Base64.encodeToString(obf, Base64.NO_WRAP)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, b64)
            .putString(KEY_USERNAME, username)
            .apply()
    }

    /** 读取 token；任何异常都返回 null */
    fun loadToken(ctx: Context): String? {
        val b64 = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null) ?: return null
        return try {
            // Malformed stored text makes decode throw, which is caught and returned as null.
            val obf = Base64.decode(b64, Base64.NO_WRAP)
            String(NativeToken.xorBytes(obf, XOR_KEY), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /** 读取已保存的用户名（明文） */
    fun loadUsername(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USERNAME, null)

    /** 清除持久化的登录态 */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
