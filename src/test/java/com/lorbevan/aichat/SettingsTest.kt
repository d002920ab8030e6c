package com.lorbevan.aichat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import com.lorbevan.aichat.ui.decodeBase64Resized
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = backend.composeRule()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun openSettings() {
        rule.waitForText("我的")
        rule.click("我的")
        rule.waitForText("今日用量", substring = true)
        rule.click("设置")
        rule.waitForText("编辑资料")
    }

    /** Taps the unlabelled thing (thumbnail, avatar) drawn just above this caption. */
    private fun tapAbove(caption: String) =
        rule.onNodeWithText(caption).performTouchInput { click(Offset(centerX, -height.toFloat())) }

    private fun screen(sc: ActivityScenario<MainActivity>): Bitmap = rule.waitForIdle().let {
        lateinit var b: Bitmap
        sc.onActivity { a -> a.window.decorView.let { v -> b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b)) } }
        b
    }

    /** Pixels of a strip along the left edge of the Me page, where only the background shows. */
    private fun strip(sc: ActivityScenario<MainActivity>) =
        screen(sc).let { b -> (b.height * 3 / 10 until b.height * 7 / 10).flatMap { y -> (2 until 30).map { x -> b.getPixel(x, y) } } }

    private fun notWhite(px: List<Int>) = px.count { (it and 0xFFFFFF) != 0xFFFFFF }.toDouble() / px.size

    @Test
    fun editProfileWithAvatarGenderCompanyShowsOnMePageAndServer() {
        backend.server.messageLimit = 30
        backend.user("alice")
        val token = backend.signIn("alice")
        launch().use { sc ->
            openSettings()
            rule.click("编辑资料")
            rule.waitForText("点击更换头像")
            tapAbove("点击更换头像")
            sc.onActivity { a ->
                val f = File(a.cacheDir, "avatar.png")
                f.outputStream().use { Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
            }
            rule.onNode(hasSetTextAction() and hasText("显示名称")).performTextReplacement("爱丽丝")
            rule.onNodeWithContentDescription("选择性别").performClick()
            rule.click("女")
            rule.onNode(hasSetTextAction() and hasText("公司")).performTextReplacement("河童重工")
            val cap = rule.onNodeWithText("点击更换头像").fetchSemanticsNode().boundsInWindow
            rule.waitUntil(10_000) {   // the picked (red) avatar shows
                screen(sc).getPixel(cap.center.x.toInt(), cap.top.toInt() - 40).let { (it shr 16 and 255) > 200 && (it and 255) < 60 }
            }
            rule.click("保存")
            rule.waitForText("检查更新")
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitForText("爱丽丝")
            assertTrue(rule.hasNode("性别：女") && rule.hasNode("公司：河童重工") && rule.hasNode("今日用量 0 / 30"))
        }
        val me = runBlocking { (Api.getMe(token) as ApiResult.Success).data }
        assertEquals(listOf("爱丽丝", "女", "河童重工"), listOf(me.nickname, me.gender, me.company))
        assertNotNull(decodeBase64Resized(me.avatar, 256))
    }

    @Test
    fun chosenWallpaperIsKeptAcrossStartsAndWhiteDrawsNone() {
        backend.user("alice")
        backend.signIn("alice")
        val chosen = launch().use { sc ->
            openSettings()
            tapAbove("壁纸 3")
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitForText("打开资料页")
            strip(sc)
        }
        assertEquals(2, SettingsStore.loadWallpaperIndex(backend.context))
        launch().use { sc ->
            rule.waitForText("我的")
            rule.click("我的")
            rule.waitForText("打开资料页")
            val again = strip(sc)
            assertTrue(notWhite(again) > 0.5 && again == chosen)   // the same wallpaper is drawn after a new start
            rule.click("设置")
            tapAbove("纯白")
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitForText("打开资料页")
            assertEquals(0.0, notWhite(strip(sc)), 0.0)
        }
        assertEquals(-1, SettingsStore.loadWallpaperIndex(backend.context))
    }

    @Test
    fun checkForUpdatesReportsFailureThenUpToDate() {
        backend.user("alice")
        backend.signIn("alice")
        launch().use {
            openSettings()
            rule.click("检查更新")   // nothing offered: three tries, then the error
            rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "检查失败: 暂无更新" }
            val pkg = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(100)); deleteOnExit() }
            backend.server.offerUpdate(pkg, 25, "1.24.0", "note")
            rule.click("检查更新")
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        }
    }
}
