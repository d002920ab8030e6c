/*
 * Decrypts a downloaded update and computes a SHA-256 digest as lowercase hex.
 */
package com.lorbevan.aichat

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** 更新包解密与校验：AES-128-CBC（PKCS5），包头 16 字节为 IV，其后为密文；密钥与后端约定。 */
object UpdateCrypto {
    internal val KEY = "lorbevan-update!".toByteArray(Charsets.US_ASCII)

    fun decrypt(bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, "AES"), IvParameterSpec(bytes, 0, 16))
        // Input shorter than 16 bytes, or with bad padding, throws instead of returning.
        return cipher.doFinal(bytes, 16, bytes.size - 16)
    }

    /**
     * Each byte becomes two hex digits, for example -1 gives ff and 10 gives 0a, for 64 characters
     * in all.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
