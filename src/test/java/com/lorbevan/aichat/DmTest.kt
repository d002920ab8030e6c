/*
 * Tests direct messages between two users: the app is signed in as one, while the test sends as
 * the other through Api. It checks the order and side of bubbles as texts and pictures cross with
 * the chat's periodic polling. It also checks the long-press copy, the picture viewer, and the
 * background polling service's notification, whose tap opens the chat. Bubbles are read from
 * semantics by on-screen position.
 */
package com.lorbevan.aichat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Base64 picture both sides send. The server stores this same text, as the final comparison
 * shows.
 */
private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
/**
 * The label bubbles() gives a bubble without text, that is, a picture.
 */
private const val IMG = "<图>"
/**
 * True for a node with no Text property, such as a picture bubble.
 */
private fun hasNoText(n: androidx.compose.ui.semantics.SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text) == null

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class DmTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = backend.composeRule()

    /** Signs in as [me] and opens the DM with [peer] from the 私信 tab. */
    private fun openDm(me: String, peer: String, body: (ActivityScenario<MainActivity>) -> Unit) {
        // The session is stored before launch, so the app opens Home. POST_NOTIFICATIONS is
        // granted to the application for the app's notices.
        backend.signIn(me)
        shadowOf(backend.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("最新公告", substring = true)
            rule.click("私信")
            rule.waitForText(peer)
            rule.click(peer)
            // The input placeholder shows once the chat page is open.
            rule.waitForText("输入消息")
            body(it)
        }
    }

    /** The chat's bubbles top to bottom: text (or IMG for a picture) and whether it sits on the right. */
    private fun bubbles(): List<Pair<String, Boolean>> {
        // Half the root width splits the peer's bubbles (left) from one's own (right).
        val half = rule.onRoot().fetchSemanticsNode().size.width / 2f
        // Takes the clickable nodes inside the scrolling message list. Clickable avatars are
        // dropped because they have no text and are narrow: at xhdpi a 40dp avatar is 80 px, below
        // the 200 px cut, while a picture bubble is wider. Sorting by top edge gives screen order.
        return rule.onAllNodes(hasAnyAncestor(hasScrollToIndexAction()) and hasClickAction()).fetchSemanticsNodes()
            .map { (it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "") to it.boundsInRoot }
            .filter { (t, b) -> t.isNotEmpty() || b.width > 200f }   // not the 40dp avatars
            .sortedBy { it.second.top }
            .map { (t, b) -> t.ifEmpty { IMG } to (b.center.x > half) }
    }

    @Test
    fun twoUsersExchangeTextAndImageInOrder() {
        val alice = backend.user("alice", "爱丽丝")
        backend.user("bob", "鲍勃")
        val bob = backend.token("bob")
        // Bob's opening message puts him in alice's 私信 list.
        runBlocking { Api.sendDm(bob, alice, "你好爱丽丝") }
        // A file holding the picture, for the picker to return.
        val png = File(backend.context.cacheDir, "dot.png").apply { writeBytes(Base64.getDecoder().decode(PNG)) }
        openDm("alice", "鲍勃") { scenario ->
            rule.waitUntil(10_000) { bubbles().size == 1 }
            rule.onNode(hasSetTextAction()).performTextInput("   ")
            rule.click("发送")   // a blank draft sends nothing and stays
            // the peer's message not yet polled still shows after the app's own newer one
            rule.mainClock.autoAdvance = false   // the chat polls only when the test moves the clock on
            // Moving the clock 3 s makes the chat's next poll due.
            rule.mainClock.advanceTimeBy(3_000)
            rule.stepUntil(20) { false }   // that poll lands, the next is 3 s away
            // 插一句 reaches the server before alice's reply, but it can show only at the next poll,
            // after her own bubble.
            runBlocking { Api.sendDm(bob, alice, "插一句") }
            // This is added after the blank draft, and the text sent is 你好鲍勃 without the
            // surrounding spaces, as the bubble and the server's record show.
            rule.onNode(hasSetTextAction()).performTextInput("你好鲍勃  ")
            rule.click("发送")
            // Alice's own message shows at once, without waiting for a poll.
            rule.stepUntil { bubbles().size == 2 }
            rule.mainClock.advanceTimeBy(3_000)
            // The next poll brings 插一句 below alice's message, even though the server holds it
            // earlier.
            rule.stepUntil { bubbles().size == 3 }
            assertEquals("插一句" to false, bubbles().last())
            // No 请输入内容 message appeared for the blank send.
            assertFalse(rule.hasNode("请输入内容"))
            // so does the peer's picture sent just before the app's own
            runBlocking { Api.sendDmImage(bob, alice, PNG) }
            rule.onNodeWithContentDescription("发送图片").performClick()
            // Answers the picker the app started with the picture file's Uri.
            scenario.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            }
            // Alice's own picture shows at once.
            rule.stepUntil { bubbles().size == 4 }
            rule.mainClock.advanceTimeBy(3_000)
            rule.stepUntil { bubbles().size == 5 }   // by the chat's polling
            // Alice's final screen: the peer's bubbles are on the left (false) and her own on the
            // right (true), each in the order it appeared.
            assertEquals(listOf("你好爱丽丝" to false, "你好鲍勃" to true, "插一句" to false, IMG to true, IMG to false), bubbles())
            rule.mainClock.autoAdvance = true
        }
        val sent = runBlocking { (Api.fetchDmMessages(bob, alice) as ApiResult.Success).data }
        // The server holds messages in send order, with pictures as their Base64 text, which
        // differs from alice's screen order.
        assertEquals(listOf("你好爱丽丝", "插一句", "你好鲍勃", PNG, PNG), sent.map { it.content })
        openDm("bob", "爱丽丝") {
            rule.waitUntil(10_000) { bubbles().size == 5 }
            // Opened fresh, bob's chat follows the server's order, with the sides seen from his
            // view.
            assertEquals(listOf("你好爱丽丝" to true, "插一句" to true, "你好鲍勃" to false, IMG to true, IMG to false), bubbles())
        }
    }

    @Test
    fun bubbleMenuCopiesTextAndImageOpensTheViewer() {
        val alice = backend.user("alice")
        backend.user("bob", "鲍勃")
        val bob = backend.token("bob")
        // A text and a picture from bob give one bubble of each kind.
        runBlocking { Api.sendDm(bob, alice, "抄我"); Api.sendDmImage(bob, alice, PNG) }
        openDm("alice", "鲍勃") {
            rule.waitUntil(10_000) { bubbles().size == 2 }
            // A long press on the text bubble opens the menu with 复制.
            rule.onNode(hasText("抄我") and hasClickAction()).performTouchInput { longClick() }
            rule.click("复制")
            val clip = backend.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals("抄我", clip.getItemAt(0).text.toString())
            // The picture bubble is the wide clickable node with no text.
            rule.onNode(hasClickAction() and SemanticsMatcher("picture") { it.boundsInRoot.width > 200f && hasNoText(it) }).performClick()
            rule.waitForText("转发")   // the viewer; forwarding toasts off the main thread under the test's dispatcher
        }
    }

    @Test
    fun pollingServiceNotifiesAndTheNotificationOpensTheChat() {
        val alice = backend.user("alice", "爱丽丝")
        backend.user("bob", "鲍勃")
        backend.signIn("alice")
        // DmNotifState lives for the whole process, so it is reset to no open peer before the
        // service runs.
        DmNotifState.setCurrentOpenPeer(null)
        runBlocking { Api.sendDm(backend.token("bob"), alice, "在吗") }
        // Robolectric runs the service's onCreate. The test then waits for a notice about bob's
        // message to alice, who is signed in.
        val service = Robolectric.buildService(DmPollingService::class.java).create()
        try {
            val nm = shadowOf(backend.context.getSystemService(NotificationManager::class.java))
            // Finds the notice titled with the sender's nickname.
            fun dm() = nm.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "鲍勃" }
            rule.waitUntil(10_000) { dm() != null }
            assertEquals("在吗", dm()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // The notification's PendingIntent keeps the intent it would start, so launching the
            // activity with it stands for the tap.
            val tap = shadowOf(dm()!!.contentIntent).savedIntent
            ActivityScenario.launch<MainActivity>(tap).use {
                rule.waitForText("输入消息")
                // The chat that opens is with bob and shows only his message, on the left.
                rule.waitUntil(10_000) { bubbles() == listOf("在吗" to false) }
                rule.waitForText("鲍勃")
            }
        } finally {
            // The service is destroyed even when an assertion failed, so it does not outlive the
            // test.
            service.destroy()
        }
    }
}
