/*
 * XORs each byte with one key byte. Doing it twice with the same key returns the input.
 */
package com.lorbevan.aichat

/** Token 混淆：逐字节与 key 异或（原为 native 实现，这里用纯 Kotlin）。 */
object NativeToken {
    fun xorBytes(bytes: ByteArray, key: Byte): ByteArray =
        ByteArray(bytes.size) { i -> (bytes[i].toInt() xor key.toInt()).toByte() }
}
