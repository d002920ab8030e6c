package com.lorbevan.aichat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartLoginTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun freshStartShowsLoginThenLoginOpensHomeAndStaysSignedIn() {
        backend.user("reimu", nickname = "灵梦")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("用户名或邮箱")
            rule.onNodeWithText("用户名或邮箱").performTextInput("reimu")
            rule.onNodeWithText("密码").performTextInput(PW)
            rule.click("登录")
            rule.waitForText("最新公告", substring = true)
        }
        // a new start with the stored session opens Home directly
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("最新公告", substring = true)
            assertFalse(rule.hasNode("用户名或邮箱"))
        }
    }
}
