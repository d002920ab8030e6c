package com.lorbevan.aichat

import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class HomeTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = backend.composeRule()

    @Test
    fun homeShowsAnnouncementsAndFeedAndEachTabOpensItsPage() {
        backend.user("youmu", nickname = "妖梦")
        val author = backend.token("youmu")
        runBlocking { Api.createPost(author, "今天练剑了") }
        backend.user("yuyuko", nickname = "幽幽子")
        backend.server.messageLimit = 30
        val token = backend.signIn("yuyuko")
        runBlocking { Api.sendChat(token, "魂魄妖梦", "你好") }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("欢迎使用")
            rule.waitForText("今天练剑了")
            rule.waitForText("妖梦")
            rule.click("AI 聊天")
            rule.waitForText("最近聊天")
            rule.waitForText("魂魄妖梦")
            rule.click("私信")
            rule.waitForText("暂无私信")
            rule.click("我的")
            rule.waitForText("幽幽子")
            rule.waitForText("今日用量 1 / 30")
            rule.click("首页")
            rule.waitForText("今天练剑了")
        }
    }
}
