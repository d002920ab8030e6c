/*
 * Drives voice calls end to end. The app is launched signed in as one user and plays one side of
 * the call, while the test plays the other side through Api requests to the local server. Each
 * test checks both the UI texts and CallManager's process-wide state. The cases are: an outgoing
 * call answered, minimised and hung up with a duration record in the DM; an incoming call ended by
 * the peer; rejections both ways; and refused requests and repeated hang-ups. Waits poll in real
 * time while also moving the main looper's clock, because CallManager's delays run on that looper.
 */
package com.lorbevan.aichat

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** CallManager is one per process: the app plays one side, the test the other through Api. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CallTest {
    /**
     * Order 0 starts the server and sets Api.baseUrl before the compose rule (order 1) is set up.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = backend.composeRule()

    /**
     * A minimal SDP text that the test side sends as its answer or offer. The tests only require
     * the app's own descriptions to start with "v=0".
     */
    private val sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
    /**
     * User ids of alice and bob, filled in by users() before each test.
     */
    private var a = 0L
    private var b = 0L

    @Before fun users() {
        a = backend.user("alice", "爱丽丝")
        b = backend.user("bob", "鲍勃")
        // The app's calls use the microphone, so RECORD_AUDIO is granted to the application before
        // any activity starts.
        shadowOf(backend.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Waits until get gives a value, moving the main looper's clock on for CallManager's delays. */
    private fun <T> ComposeTestRule.await(get: suspend () -> T?): T {
        var v: T? = null
        // Each check first idles the main looper for 250 ms of its clock, so CallManager's delayed
        // posts can run. get is then run blocking because it is usually an Api request. waitUntil
        // throws after 30 s of real time, so the !! below is reached only with a value.
        waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            v = runBlocking { get() }
            v != null
        }
        return v!!
    }

    /**
     * Turns a boolean into await's null-or-value form, so the condition gets the same looper
     * stepping.
     */
    private fun ComposeTestRule.awaitTrue(cond: () -> Boolean) = await { if (cond()) true else null }

    /** Opens the DM with peerName from the 私信 tab and taps the call icon ending its top bar. */
    private fun callFromDm(peerName: String) {
        rule.waitForText("最新公告", substring = true)
        rule.click("私信")
        rule.waitForText(peerName)
        rule.click(peerName)
        rule.waitForText("在吗")
        // The peer's name is the top bar title. Its top and bottom edges mark the band the bar's
        // icons sit in.
        val title = rule.onNode(hasText(peerName)).fetchSemanticsNode().boundsInRoot
        val buttons = rule.onAllNodes(hasClickAction())
        // Of the clickable nodes whose centre lies inside that band, the one with the greatest
        // right edge is taken as the icon ending the bar. maxBy throws if none lie there.
        val call = buttons.fetchSemanticsNodes().withIndex()
            .filter { it.value.boundsInRoot.center.y in title.top..title.bottom }
            .maxBy { it.value.boundsInRoot.right }.index
        buttons[call].performClick()
    }

    /**
     * Reads every signal of the call from index 0 and keeps one type, so a later read sees the
     * earlier ones again. The cast fails the test if the request errors.
     */
    private fun signals(token: String, callId: Long, type: String) =
        (runBlocking { Api.fetchCallSignals(token, callId, 0) } as ApiResult.Success).data.filter { it.type == type }

    @Test
    fun appCallsFromDmPeerAnswersThenAppMinimisesAndHangsUpAndDmShowsLength() {
        // The test acts as bob with this token.
        val tb = backend.token("bob")
        // Bob's message gives alice a conversation to open, and callFromDm waits for its text as
        // proof that the chat loaded.
        runBlocking { Api.sendDm(tb, a, "在吗") }
        backend.signIn("alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            callFromDm("鲍勃")
            rule.waitForText("正在呼叫...")
            // as? yields null until bob's side sees the app's call on the server, so await keeps
            // polling.
            val call = rule.await { (Api.fetchIncomingCall(tb) as? ApiResult.Success)?.data }
            assertEquals(a, call.callerId)
            // Bob answers, and the app then sends its offer, which the test waits for below.
            runBlocking { Api.respondCall(tb, call.callId, "answer") }
            val offer = rule.await { signals(tb, call.callId, "offer").firstOrNull() }
            assertTrue(offer.data.startsWith("v=0"))
            // The test's answer completes the exchange. By the time the call shows 通话中 and its
            // duration has counted, the app has also sent candidates.
            runBlocking { Api.sendCallSignal(tb, call.callId, "answer", sdp) }
            // Two seconds of duration give a non-zero length to look for in the record.
            rule.awaitTrue { rule.hasNode("通话中") && CallManager.state.value.durationSeconds >= 2 }
            assertTrue(signals(tb, call.callId, "candidate").isNotEmpty())

            // Minimising hides the call screen, so no 挂断 button remains. A clickable indicator
            // whose content description is 通话中 brings the screen back.
            rule.click("最小化")
            rule.waitUntil { !rule.hasNode("挂断") }
            rule.onNode(hasContentDescription("通话中") and hasClickAction()).performClick()
            rule.waitForText("挂断")
            // The duration is read just before hanging up. The record in the DM must show this
            // value as mm:ss; for example, 75 s gives 01:15.
            val secs = CallManager.state.value.durationSeconds
            rule.click("挂断")
            // The hang-up must reach the server, so bob sees the call's status become ended.
            rule.await { (Api.fetchCallStatus(tb, call.callId) as ApiResult.Success).data.takeIf { it == "ended" } }
            rule.awaitTrue { CallManager.state.value.phase == CallManager.Phase.IDLE && !rule.hasNode("挂断") }
            rule.waitForText("语音通话 时长 " + "%02d:%02d".format(secs / 60, secs % 60))
        }
    }

    @Test
    fun appAnswersIncomingCallAnswersOfferAndEndsWhenPeerHangsUp() {
        // Alice calls from the test side while bob is signed into the app.
        val ta = backend.token("alice")
        backend.signIn("bob")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("最新公告", substring = true)
            // startCall returns the call id, which the test needs for its own signals and for
            // ending the call.
            val callId = (runBlocking { Api.startCall(ta, b) } as ApiResult.Success).data
            rule.awaitTrue { rule.hasNode("邀请你语音通话...") }
            // The prompt names the caller by nickname.
            assertTrue(rule.hasNode("爱丽丝"))
            rule.click("接听")
            rule.waitForText("通话中")
            // Here the test sends the offer and the app must answer it, the reverse of the first
            // test.
            runBlocking { Api.sendCallSignal(ta, callId, "offer", sdp) }
            val answer = rule.await { signals(ta, callId, "answer").firstOrNull() }
            assertTrue(answer.data.startsWith("v=0"))
            rule.awaitTrue { CallManager.state.value.durationSeconds >= 2 }

            // Alice ends the call through the server, and the app must notice this by itself and
            // go back to IDLE.
            runBlocking { Api.endCall(ta, callId) }
            rule.awaitTrue { CallManager.state.value.phase == CallManager.Phase.IDLE && !rule.hasNode("通话中") }
            // The test expects the duration record in the DM to be sent as bob, the app's side.
            val rec = rule.await {
                (Api.fetchDmMessages(ta, b) as ApiResult.Success).data.firstOrNull { it.content.startsWith("语音通话 时长 ") }
            }
            assertEquals(b, rec.senderId)
        }
    }

    @Test
    fun rejectedCallsEndOnBothSidesWithoutRecord() {
        val ta = backend.token("alice")
        // Alice's message lets the app open the conversation with her in the second half of this
        // test.
        runBlocking { Api.sendDm(ta, b, "在吗") }
        backend.signIn("bob")
        ActivityScenario.launch(MainActivity::class.java).use {
            // the app rejects: the caller's call ends
            rule.waitForText("最新公告", substring = true)
            val callId = (runBlocking { Api.startCall(ta, b) } as ApiResult.Success).data
            rule.awaitTrue { rule.hasNode("邀请你语音通话...") }
            // Rejecting in the app must end the call on the server, which alice's side checks
            // next.
            rule.click("拒绝")
            rule.await { (Api.fetchCallStatus(ta, callId) as ApiResult.Success).data.takeIf { it == "ended" } }
            assertFalse(rule.hasNode("邀请你语音通话..."))

            // the peer rejects the app's call: the app's call screen closes
            callFromDm("爱丽丝")
            rule.waitForText("正在呼叫...")
            val call = rule.await { (Api.fetchIncomingCall(ta) as? ApiResult.Success)?.data }
            runBlocking { Api.respondCall(ta, call.callId, "reject") }
            rule.awaitTrue { CallManager.state.value.phase == CallManager.Phase.IDLE && !rule.hasNode("正在呼叫...") }
            val msgs = (runBlocking { Api.fetchDmMessages(ta, b) } as ApiResult.Success).data
            // Neither rejected call may leave a 语音通话 record in the shared conversation.
            assertFalse(msgs.any { it.content.startsWith("语音通话") })
        }
    }

    @Test
    fun failedRequestsShowTheirErrorAndEarlyOrRepeatedHangUpsEndTheCallOnce() {
        val tb = backend.token("bob")
        backend.signIn("alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("最新公告", substring = true)
            // The IDLE check reused by several waits below.
            val idle = { CallManager.state.value.phase == CallManager.Phase.IDLE }
            // a refused call request ends the call with the server's error, shown to the user
            CallManager.startCall(a, "爱丽丝", "")
            rule.awaitTrue { CallManager.state.value.error == "不能呼叫自己" }
            rule.awaitTrue { ShadowToast.getTextOfLatestToast() == "不能呼叫自己" && idle() }
            rule.waitForIdle()   // the screen has seen IDLE

            // hanging up while the call request is still on its way ends the call on the server
            CallManager.startCall(b, "鲍勃", "")
            // Runs the posted start step on the main looper so the request to the server goes out.
            shadowOf(Looper.getMainLooper()).idle()
            var ringing: IncomingCall? = null
            // Checks bob's incoming call every 50 ms, at most 200 times (10 s), without idling the
            // main looper, so work the app posts back to the main thread stays pending. continue
            // skips the break while there is no call yet.
            for (i in 1..200) {
                Thread.sleep(50)
                ringing = (runBlocking { Api.fetchIncomingCall(tb) } as ApiResult.Success).data ?: continue
                break
            }
            CallManager.hangUp()   // before the app has the call id
            // The early hang-up must still end the call on the server. ringing!! fails the test if
            // bob never saw the call.
            rule.await { (Api.fetchCallStatus(tb, ringing!!.callId) as ApiResult.Success).data.takeIf { it == "ended" } }
            rule.awaitTrue(idle)

            // a second tap on hang-up writes no second call record
            runBlocking { Api.startCall(tb, a) }
            rule.awaitTrue { rule.hasNode("邀请你语音通话...") }
            rule.click("接听")
            rule.awaitTrue { CallManager.state.value.durationSeconds >= 1 }
            // Two hang-ups in a row, and only one duration record may result.
            CallManager.hangUp(); CallManager.hangUp()
            // Counts duration records in the alice–bob conversation.
            fun records() = (runBlocking { Api.fetchDmMessages(tb, a) } as ApiResult.Success).data
                .count { it.content.startsWith("语音通话 时长 ") }
            rule.awaitTrue { records() >= 1 && idle() }
            // About a second of looper time and real time, giving a late second record a chance to
            // show before the count is checked.
            repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(100) }
            assertEquals(1, records())

            // answering a call the caller has already ended shows the server's refusal
            val gone = (runBlocking { Api.startCall(tb, a) } as ApiResult.Success).data
            rule.awaitTrue { rule.hasNode("邀请你语音通话...") }
            runBlocking { Api.endCall(tb, gone) }
            rule.click("接听")
            // The server refuses the answer, and the app shows 通话已结束 and returns to IDLE without
            // entering the call.
            rule.awaitTrue { ShadowToast.getTextOfLatestToast() == "通话已结束" && idle() }
            assertFalse(rule.hasNode("通话中"))
        }
    }
}
