/*
 * Tests AI character chat in the app against the local server, signed in as one user. It covers
 * searching for a character and sending text, the typewriter reveal of replies, copying and
 * selecting reply text, and the daily message limit. It also covers sending an image through the
 * system picker and forwarding it from the full-screen viewer, and creating, chatting with and
 * deleting a custom character. Each test checks both what the screen shows and what the server
 * stored, read back through Api.
 */
package com.lorbevan.aichat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChatTest {
    @get:Rule(order = 0) val backend = Backend()
    // resume the app's coroutines on the main thread as on a device (toasts need a Looper)
    @get:Rule(order = 1) val rule = backend.composeRule()

    // 1x1 PNG
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="

    /** The chat's only clickable node without text or role: an image bubble. */
    private val imageBubble = SemanticsMatcher("image bubble") {
        // Text bubbles carry Text, buttons carry a Role, and the input carries EditableText. A
        // clickable node with none of these is taken as the image bubble.
        it.config.contains(SemanticsActions.OnClick) && it.config.getOrNull(SemanticsProperties.Role) == null &&
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.EditableText) == null
    }
    /** The chat page's back arrow (a button with no text). */
    private val backArrow = SemanticsMatcher("back") {
        // Matches any node that has a role and no text. On the chat page that is the back arrow
        // alone, so onNode finds exactly one.
        it.config.getOrNull(SemanticsProperties.Role) != null && it.config.getOrNull(SemanticsProperties.Text) == null
    }

    /**
     * Returns the server's stored history for one persona. The cast fails the test on an error
     * result.
     */
    private fun messages(token: String, persona: String) =
        runBlocking { (Api.fetchMessages(token, persona) as ApiResult.Success).data }

    private fun send(text: String) {
        // The chat has a single input field. Typing adds to whatever draft the field already
        // holds.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.click("发送")
    }

    @Test
    fun searchCharacterSendTextCopyReplyAndBlankOrOverLimitSends() {
        backend.user("reimu")
        val token = backend.signIn("reimu")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("首页")
            // Searches by part of a name, then opens the match from the AI 角色 results.
            rule.onNodeWithContentDescription("搜索").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("妖梦")
            rule.click("AI 角色")
            rule.waitForText("魂魄妖梦")
            rule.click("魂魄妖梦")
            // This placeholder shows only while the input is empty, which the blank-send check
            // below relies on.
            rule.waitForText("输入消息…")
            // a blank message sends nothing and keeps the field as typed
            send("   ")
            rule.waitForIdle()
            // The placeholder is gone, so the blank draft stayed in the field instead of being
            // cleared.
            assertFalse(rule.hasNode("输入消息…"))
            send("你好")
            // the typewriter reveals the reply until the whole text shows
            val reply = "【魂魄妖梦】收到：你好\n我是半人半灵，白玉楼的庭师兼剑术指导，拥有使用剑术程度的能力。"
            // The server builds this reply from the persona and the user's text. The longer
            // timeout covers the typewriter reveal.
            rule.waitForText(reply, timeout = 20_000)
            // The server stored exactly one user message and one assistant message, in that order.
            assertEquals(listOf("user" to "你好", "assistant" to reply), messages(token, "魂魄妖梦").map { it.role to it.content })
            // copy puts the whole reply on the clipboard
            rule.onNodeWithText(reply).performTouchInput { longClick() }
            rule.click("复制")
            val clip = backend.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals(reply, clip.primaryClip!!.getItemAt(0).text.toString())
            // select text shows the whole reply in a dialog
            rule.onNodeWithText(reply).performTouchInput { longClick() }
            rule.click("选择文字")
            rule.waitForText("关闭")
            // Two nodes show the reply: the bubble and the dialog.
            assertEquals(2, rule.onAllNodes(hasText(reply)).fetchSemanticsNodes().size)
            rule.click("关闭")
            // the next send plays the typewriter for its own reply only: the earlier one stays whole
            rule.mainClock.autoAdvance = false   // frame by frame, as the user sees it
            send("再来")
            // Watches up to 60 frames, under a second, for the earlier reply to stop showing
            // whole. If its typewriter replayed, stepping stops there and the assertion below
            // fails.
            rule.stepUntil { !rule.hasNode(reply) }
            // The sent text must show as a bubble, that is, in a node without a set-text action,
            // not only in the field.
            assertTrue(rule.hasNode(reply) && rule.onAllNodes(hasText("再来") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty())
            rule.mainClock.autoAdvance = true
            // The new reply follows the same pattern, with 再来 in place of 你好.
            rule.waitForText(reply.replace("你好", "再来"), timeout = 20_000)
            // over the limit the server's error shows and the message is not stored
            backend.server.messageLimit = 1
            send("再见")
            rule.waitForText("今日消息已达上限")
            // Still the four from before, two sends and two replies, so the refused 再见 was not
            // stored.
            assertEquals(4, messages(token, "魂魄妖梦").size)
        }
    }

    @Test
    fun conversationListOpensHistorySendImageViewAndForwardIt() {
        backend.user("reimu")
        val token = backend.signIn("reimu")
        // A message sent before launch puts the character into the AI 聊天 conversation list.
        runBlocking { Api.sendChat(token, "魂魄妖梦", "早") }
        // Writes the test image to the cache directory, so the picker can be answered with a file
        // Uri.
        val file = File(backend.context.cacheDir, "pic.png").apply { writeBytes(Base64.decode(png, Base64.DEFAULT)) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("首页")
            rule.click("AI 聊天")
            rule.waitForText("魂魄妖梦")
            rule.click("魂魄妖梦")
            rule.waitForText("【魂魄妖梦】收到：早", substring = true)
            // the picker (GetContent) answers with a file Uri; an unreadable one is refused
            fun pick(f: File) {
                // Each pick taps the button, then answers the GET_CONTENT request the app started,
                // as the picker would, with RESULT_OK and the file's Uri.
                rule.click("发送图片")
                rule.waitForIdle()
                scenario.onActivity { a ->
                    val started = shadowOf(a).nextStartedActivityForResult
                    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
                    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
                }
            }
            // This file was never written, so reading it fails. The app shows 读取图片失败 and sends
            // nothing.
            pick(File(file.parentFile, "missing.png"))
            rule.waitForText("读取图片失败")
            pick(file)
            rule.waitUntil(10_000) { rule.onAllNodes(imageBubble).fetchSemanticsNodes().isNotEmpty() }
            // Exactly one image is stored, and its Base64 content decodes to the file's bytes.
            val sent = messages(token, "魂魄妖梦").filter { it.contentType == "image" }
            assertEquals(1, sent.size)
            assertTrue(Base64.decode(sent[0].content, Base64.DEFAULT).contentEquals(file.readBytes()))
            // the reply to the image comes with the next poll
            rule.waitForText("收到：一张图片", substring = true, timeout = 20_000)
            // full screen, then forward to another character
            rule.onNode(imageBubble).performClick()
            rule.waitForText("转发")
            // 转发 opens a character list, and 露米娅 is picked as the target.
            rule.click("转发")
            rule.waitForText("露米娅")
            rule.click("露米娅")
            // Forwarding confirms with a toast, so the test waits on the latest toast text.
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "已转发" }
            val got = messages(token, "露米娅").filter { it.role == "user" }
            // The target received one user message of type image with the same Base64 content as
            // the original.
            assertEquals(listOf("image" to sent[0].content), got.map { it.contentType to it.content })
        }
    }

    @Test
    fun createCustomCharacterChatWithItAndDeleteIt() {
        backend.user("reimu")
        val token = backend.signIn("reimu")
        ActivityScenario.launch(MainActivity::class.java).use {
            // the FAB's label sits under cleared semantics: tap where it shows
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("创建角色"), true).fetchSemanticsNodes().isNotEmpty() }
            // The true argument searches the unmerged tree, which reaches the label inside the
            // FAB's cleared semantics.
            rule.onNode(hasText("创建角色"), true).performClick()
            rule.waitForText("角色名称 *")
            // a character with no name is refused before any request
            rule.click("创建")
            // This message shows without any request being made.
            rule.waitForText("请输入名字")
            // a name the server refuses (an official character's) fails
            rule.onNode(hasSetTextAction() and hasText("角色名称 *")).performTextInput("露米娅")
            rule.click("创建")
            rule.waitForText("创建失败")
            // Typing adds to the field, so the refused name is cleared first.
            rule.onNode(hasSetTextAction() and hasText("角色名称 *")).performTextClearance()
            rule.onNode(hasSetTextAction() and hasText("角色名称 *")).performTextInput("小爱")
            // The spaces around 温柔 are typed on purpose: the list must show 性格：温柔 without them.
            rule.onNode(hasSetTextAction() and hasText("性格")).performTextInput(" 温柔 ")
            rule.click("创建")
            // A successful create returns to the home screen.
            rule.waitForText("首页")
            rule.click("AI 聊天")
            // The character's card shows its personality in the AI 聊天 list.
            rule.waitForText("性格：温柔")
            rule.click("小爱")
            rule.waitForText("输入消息…")
            send("你好")
            // the stand-in answers with the persona's first line
            rule.waitForText("【小爱】收到：你好\n性格：温柔", timeout = 20_000)
            rule.onNode(backArrow).performClick()
            // Going back lands where 我的角色 lists the custom character with its delete button.
            rule.waitForText("我的角色")
            rule.onNodeWithContentDescription("删除角色").performClick()
            // The empty-state text shows that the list updated, and the server check below shows
            // that no agents remain.
            rule.waitForText("还没有自建角色")
            assertTrue(runBlocking { (Api.fetchAgents(token) as ApiResult.Success).data }.isEmpty())
        }
    }
}
