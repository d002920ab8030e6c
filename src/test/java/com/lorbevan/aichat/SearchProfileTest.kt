package com.lorbevan.aichat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SearchProfileTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = backend.composeRule()

    /** Signs in as [me], starts the app and opens search from Home's top bar. */
    private fun openSearch(me: String, body: () -> Unit) {
        backend.signIn(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("最新公告", substring = true)
            rule.onNodeWithContentDescription("搜索").performClick()
            rule.waitForText("输入关键词...")
            body()
        }
    }

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi")   // wider: a text field in a dialog never idles (robolectric#8460)
    fun findUserOpenCardSetAndClearRemarkThenDm() {
        backend.user("reimu", "灵梦")
        val marisa = backend.user("marisa", "雾雨魔理沙")
        RemarkStore.load(emptyList())
        openSearch("reimu") {
            type("魔理")
            rule.waitForText("@marisa")
            rule.click("雾雨魔理沙")
            rule.waitForText("修改备注")
            assertTrue(rule.hasNode("雾雨魔理沙") && rule.hasNode("@marisa"))

            rule.click("修改备注")
            rule.onNode(hasSetTextAction()).performTextInput("黑白")
            rule.click("保存")
            rule.waitForText("(雾雨魔理沙)")   // remark as headline, real name below
            assertTrue(rule.hasNode("黑白"))
            val token = backend.token("reimu")
            assertEquals(listOf(Remark(marisa, "黑白")), runBlocking { (Api.fetchRemarks(token) as ApiResult.Success).data })

            rule.click("修改备注")
            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.click("保存")
            rule.waitUntil(10_000) { !rule.hasNode("(雾雨魔理沙)") }
            assertTrue(rule.hasNode("雾雨魔理沙") && !rule.hasNode("黑白"))
            assertEquals(emptyList<Remark>(), runBlocking { (Api.fetchRemarks(token) as ApiResult.Success).data })

            rule.click("进入空间")
            rule.waitForText("空间")
            rule.click("←")
            rule.waitForText("私信")
            rule.click("私信")
            rule.waitForText("输入消息")
            assertTrue(rule.hasNode("雾雨魔理沙"))   // the chat's title
        }
    }

    @Test
    fun blankSearchShowsNothingAndAsksNothing_unmatchedShowsNotFound() {
        backend.user("reimu")
        backend.user("marisa", "魔理沙")
        // from the blank query on, requests go to a recorder that answers none
        val paths = Collections.synchronizedList(mutableListOf<String>())
        val recorder = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { paths += it.requestURI.toString(); it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        try {
            openSearch("reimu") {
                type("魔理")
                rule.waitForText("@marisa")
                type("zzz")
                rule.waitForText("没有找到用户")
                Api.baseUrl = "http://127.0.0.1:" + recorder.address.port
                type("   ")
                rule.waitForText("输入关键词搜索")
                rule.click("AI 角色")
                rule.waitForIdle()
                Thread.sleep(1_000)
                rule.waitForIdle()
                assertFalse(rule.hasNode("@marisa") || rule.hasNode("没有找到用户"))
                assertEquals(emptyList<String>(), paths.filter { it.startsWith("/api/users") || it.startsWith("/api/characters") })
            }
        } finally {
            recorder.stop(0)
        }
    }

    @Test
    fun findCharacterByPartOfNameOpensItsChat() {
        backend.user("reimu")
        openSearch("reimu") {
            rule.click("AI 角色")
            type("妖梦")
            rule.waitForText("魂魄妖梦")
            assertFalse(rule.hasNode("博丽灵梦"))
            rule.click("魂魄妖梦")
            rule.waitForText("右上角搜索切换")
            assertTrue(rule.hasNode("魂魄妖梦"))
        }
    }
}
