package com.lorbevan.aichat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn

/**
 * The README's start command: does the host's part and no more. Starts the backend stand-in,
 * points Api.baseUrl at it, launches MainActivity under Robolectric, prints the texts on screen
 * and saves a screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartExample {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = BackendStandIn().start()
        Api.baseUrl = server.baseUrl
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            val texts = rule.onAllNodes(SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }, useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
            println("screen: " + texts.joinToString(" | "))
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath}")
            }
        }
        server.stop()
    }
}
