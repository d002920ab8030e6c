package com.lorbevan.aichat

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class UpdateTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = backend.composeRule()

    private val app get() = backend.context as Application
    private val pkg = ByteArray(5000) { (it * 7).toByte() }

    @Before fun offer() {
        // UpdateManager.progress outlives a test: start() puts it back to IDLE (its service is not run)
        UpdateManager.start(app, UpdateInfo(0, "", "", 0, "", ""))
        while (shadowOf(app).nextStartedService != null) Unit
        val file = File.createTempFile("app", ".apk").apply { writeBytes(pkg); deleteOnExit() }
        backend.server.offerUpdate(file, 26, "1.25.0", "修复若干问题")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider caches its roots per authority in a static map, but each Robolectric test has its own cache dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Taps 立即更新 and runs the service UpdateManager.start asked for, as Android would. */
    private fun updateNow() {
        rule.click(if (rule.hasNode("重试")) "重试" else "立即更新")
        val intent = shadowOf(app).nextStartedService
        assertEquals(UpdateService::class.java.name, intent.component?.className)
        Robolectric.buildService(UpdateService::class.java, intent).create().startCommand(0, 1)
    }

    private fun installIntents(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    private fun notification(title: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }

    @Test
    fun startOffersUpdateDownloadsVerifiesSavesAndHandsApkToInstaller() {
        // the stand-in is held while the download is under way, to see the progress page and banner
        val lock = BackendStandIn::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(backend.server)!!
        val release = CountDownLatch(1)
        val held = CountDownLatch(1)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("发现新版本")
            assertTrue(rule.hasNode("版本 1.25.0（code 26）") && rule.hasNode("修复若干问题"))
            thread(isDaemon = true) { synchronized(lock) { held.countDown(); release.await() } }
            held.await()
            updateNow()
            rule.waitForText("后台下载")
            rule.click("后台下载")
            rule.waitForText("用户名或邮箱")
            rule.click("更新下载中 0%")
            rule.waitForText("发现新版本")
            release.countDown()

            rule.waitForText("下载完成，正在安装...")
            rule.waitForIdle()
            assertArrayEquals(pkg, File(app.cacheDir, "updates/app.apk").readBytes())
            val install = installIntents().single()
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content", install.data?.scheme)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // the FileProvider serves cache/updates/app.apk under that URI
            app.contentResolver.query(install.data!!, null, null, null, null)!!.use {
                assertTrue(it.moveToFirst())
                assertEquals(pkg.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
            }

            // the finished download's notification installs through InstallReceiver
            rule.waitUntil(10_000) { notification("更新已下载，点击安装") != null }
            val tap = notification("更新已下载，点击安装")!!.contentIntent
            assertTrue(shadowOf(tap).isBroadcast)
            assertEquals(InstallReceiver::class.java.name, shadowOf(tap).savedIntent.component?.className)
            tap.send()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(install.data, installIntents().single().data)
            // without the install permission the receiver opens its settings page instead
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
            InstallReceiver().onReceive(app, shadowOf(tap).savedIntent)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun tamperedPackageEndsInErrorAndRetryRecovers() {
        backend.server.corruptUpdate = true
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("发现新版本")
            updateNow()
            rule.waitForText("重试")
            assertTrue(rule.hasNode("SHA-256 校验失败"))
            assertFalse(File(app.cacheDir, "updates/app.apk").exists())
            assertTrue(installIntents().isEmpty())
            rule.waitUntil(10_000) { notification("更新失败") != null }
            assertNull(notification("更新失败")!!.contentIntent)

            backend.server.corruptUpdate = false
            updateNow()
            rule.waitForText("下载完成，正在安装...")
            rule.waitForIdle()
            assertArrayEquals(pkg, File(app.cacheDir, "updates/app.apk").readBytes())
            assertEquals(1, installIntents().size)
        }
    }

    @Test
    fun versionCode25IsCurrent() {
        backend.server.offerUpdate(File.createTempFile("app", ".apk").apply { deleteOnExit() }, 25, "1.24.0", "")
        assertEquals(UpdateManager.CheckResult.UpToDate, runBlocking { UpdateManager.checkForUpdate() })
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("用户名或邮箱")
            rule.waitForIdle()
            assertFalse(rule.hasNode("发现新版本"))
        }
    }
}
