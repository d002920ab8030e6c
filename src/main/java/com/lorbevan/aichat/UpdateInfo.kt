/*
 * Describes an available update: version, file, size, SHA-256 hash and note.
 */
package com.lorbevan.aichat

data class UpdateInfo(val versionCode: Int, val versionName: String, val file: String, val size: Long, val sha256: String, val note: String)
