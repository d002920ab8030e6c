package com.lorbevan.aichat

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class StartLoginTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = backend.composeRule(onMain = false)

    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)

    @Test
    fun freshStartShowsLoginThenLoginOpensHomeAndStaysSignedIn() {
        backend.user("reimu", nickname = "灵梦")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("用户名或邮箱")
            type("用户名或邮箱", "reimu@example.com")
            type("密码", PW)
            rule.click("登录")
            rule.waitForText("最新公告", substring = true)
        }
        assertEquals("reimu", AuthStore.loadUsername(backend.context))
        // a new start with the stored session opens Home directly
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("最新公告", substring = true)
            assertFalse(rule.hasNode("用户名或邮箱"))
        }
    }

    @Test
    fun registerWithEmailCodeThenLogOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.click("没有账号？注册")
            type("邮箱", "marisa@example.com")
            rule.click("发送验证码")
            rule.waitForText("验证码已发送")
            val code = backend.server.log.last { it.startsWith("send-code marisa@example.com") }.split(" ")[2]
            type("验证码", code)
            type("用户名", "marisa")
            type("密码", PW)
            rule.click("注册并登录")
            rule.waitForText("最新公告", substring = true)
            rule.click("我的")
            rule.click("退出登录")
            rule.waitForText("用户名或邮箱")
            assertNull(AuthStore.loadToken(backend.context))
        }
    }

    @Test
    fun emptyPasswordIsRefusedAndServerErrorsAreShown() {
        backend.user("sanae")
        ActivityScenario.launch(MainActivity::class.java).use {
            type("用户名或邮箱", "sanae")
            rule.click("登录")
            rule.waitForText("请填写完整")
            type("密码", "wrong-password")
            rule.click("登录")
            rule.waitForText("账号或密码错误")
            assertTrue(rule.hasNode("用户名或邮箱"))
            assertNull(AuthStore.loadToken(backend.context))
        }
    }
}
