/*
 * Handles the app's self-update. It checks the server version with retries, then downloads the
 * encrypted package, decrypts it, checks its SHA-256, writes it to the cache and launches the
 * system installer. `start` stores the pending update, resets progress and starts `UpdateService`.
 * `downloadAndInstall` publishes each step through the `progress` StateFlow and an optional
 * callback. `saveToCache` and `installFromCache` both use the fixed path updates/app.apk, so
 * installing only works after a successful save.
 */
package com.lorbevan.aichat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateManager {
    enum class Phase { IDLE, DOWNLOADING, PROCESSING, DONE, ERROR }

    data class Progress(
        val phase: Phase = Phase.IDLE,
        val downloaded: Long = 0,
        val total: Long = 0,
        val speed: Long = 0,
        val error: String? = null
    )

    /**
     * Marked volatile so that a value written by `start` on one thread is seen by code reading it
     * on another.
     */
    @Volatile
    var pendingUpdate: UpdateInfo? = null

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress.asStateFlow()

    fun start(context: Context, info: UpdateInfo) {
        pendingUpdate = info
        // Clears any earlier DONE or ERROR state and fills in `total` before the service starts.
        _progress.value = Progress(phase = Phase.IDLE, total = info.size)
        val intent = Intent(context, UpdateService::class.java)
        // From API 26, starting a service from the background needs `startForegroundService`, and
        // that service must then call `startForeground` promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    suspend fun downloadAndInstall(
        context: Context,
        info: UpdateInfo,
        onProgress: ((Progress) -> Unit)? = null
    ) {
        // Starting point for measuring speed, moved forward at each progress emission.
        var lastDownloaded = 0L
        var lastTime = System.currentTimeMillis()

        fun emit(p: Progress) {
            _progress.value = p
            onProgress?.invoke(p)
        }

        try {
            emit(Progress(Phase.DOWNLOADING, 0, info.size))
            val encrypted = Api.downloadUpdateStreaming { downloaded ->
                val now = System.currentTimeMillis()
                // Limits progress updates to one per 200 ms. For example, 300,000 more bytes after
                // 250 ms gives 300000*1000/250 = 1,200,000 bytes per second.
                if (now - lastTime >= 200) {
                    val speed = if (now > lastTime) (downloaded - lastDownloaded) * 1000 / (now - lastTime) else 0L
                    lastDownloaded = downloaded
                    lastTime = now
                    emit(Progress(Phase.DOWNLOADING, downloaded, info.size, speed))
                }
            }
            // Reports `downloaded` as `info.size` whatever byte count actually arrived.
            emit(Progress(Phase.PROCESSING, info.size, info.size))
            val apk = decryptAndVerify(encrypted, info.sha256)
            saveToCache(context, apk)
            emit(Progress(Phase.DONE, info.size, info.size))
        } catch (e: Throwable) {
            emit(Progress(Phase.ERROR, 0, info.size, 0, e.message ?: "更新失败"))
        }
    }

    fun installFromCache(context: Context): Boolean {
        // Must match the directory and file name used by `saveToCache`.
        val apkFile = File(context.cacheDir, "updates/app.apk")
        if (apkFile.exists() && canInstallUnknownSources(context)) {
            install(context, apkFile)
            return true
        } else if (apkFile.exists()) {
            openInstallPermissionSettings(context)
        }
        return false
    }

    fun decryptAndVerify(encrypted: ByteArray, expectedSha256: String): ByteArray {
        val apk = UpdateCrypto.decrypt(encrypted)
        val actualHash = UpdateCrypto.sha256Hex(apk)
        // The comparison ignores case, so upper- or lower-case hex in `expectedSha256` both match.
        if (!actualHash.equals(expectedSha256, ignoreCase = true)) {
            throw IllegalStateException("SHA-256 校验失败")
        }
        return apk
    }

    fun saveToCache(context: Context, apkBytes: ByteArray): File {
        val cacheDir = File(context.cacheDir, "updates")
        cacheDir.mkdirs()
        val apkFile = File(cacheDir, "app.apk")
        // Overwrites any package saved earlier.
        apkFile.writeBytes(apkBytes)
        return apkFile
    }

    fun install(context: Context, file: File) {
        try {
            val authority = "${context.packageName}.fileprovider"
            // `getUriForFile` throws if no FileProvider with this authority covers the file. That
            // error is caught below and shown as a toast.
            val uri = FileProvider.getUriForFile(context, authority, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI without needing file access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("UpdateManager", "拉起安装失败: ${e.message ?: "未知错误"}")
            Toast.makeText(context, "无法打开安装页面，请手动安装", Toast.LENGTH_SHORT).show()
        }
    }

    fun canInstallUnknownSources(context: Context): Boolean {
        // Below API 26 there is no per-app install permission, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermissionSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                // InstallReceiver 传来的不是 Activity 的 context
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    sealed class CheckResult {
        data class Available(val info: UpdateInfo) : CheckResult()
        object UpToDate : CheckResult()
        data class Failed(val message: String) : CheckResult()
    }

    /**
     * 检查更新：失败时最多尝试 3 次，每次间隔 1.5 秒。
     */
    suspend fun checkForUpdate(): CheckResult {
        var lastError: String? = null
        // Makes at most three calls, waiting only after the first two failures (3 s in total). A
        // success exits the whole function immediately through a non-local return.
        repeat(3) { attempt ->
            when (val r = Api.checkUpdate()) {
                is ApiResult.Success -> return if (r.data.versionCode > BuildConfig.VERSION_CODE) CheckResult.Available(r.data) else CheckResult.UpToDate
                is ApiResult.Error -> {
                    lastError = r.message
                    Log.w("UpdateManager", "检查更新失败(第${attempt + 1}次): ${r.message}")
                    if (attempt < 2) delay(1500)
                }
            }
        }
        Log.w("UpdateManager", "检查更新多次失败，放弃: $lastError")
        return CheckResult.Failed(lastError ?: "检查更新失败")
    }
}
