/*
 * Test scaffolding shared by the UI tests. It provides a JUnit rule that starts a fresh
 * BackendStandIn server for each test and points Api at it. It also has helpers to create users,
 * log in, store a session, and wait for, find and click Compose nodes. Tests give this rule order
 * 0 and the compose rule order 1, so Api.baseUrl is set before any activity starts.
 */
package com.lorbevan.aichat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import stubs.backend.BackendStandIn

/**
 * Every user made by user() gets this password, so token() can log in with just the name.
 */
const val PW = "secret123"

/** Test rule: the backend stand-in for one test, with Api.baseUrl pointed at it. */
class Backend : ExternalResource() {
    lateinit var server: BackendStandIn
    val context: android.content.Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = BackendStandIn().start()
        // Api.baseUrl is global, so each test re-points it at its own new server.
        Api.baseUrl = server.baseUrl
    }

    override fun after() {
        server.stop()
    }

    /**
     * The compose rule for a test. With [onMain], the app's coroutines resume on the test's main
     * dispatcher after a request, as on the device's main thread (a Toast needs that), not on the
     * IO thread that answered. StartLoginTest goes without: run that way, its login screens left
     * Compose unable to idle in the tests after it.
     */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule(onMain: Boolean = true) =
        if (onMain) createEmptyComposeRule(StandardTestDispatcher()) else createEmptyComposeRule()

    fun user(name: String, nickname: String = ""): Long = server.addUser(name, PW, nickname = nickname)

    /**
     * If login returns an error the cast throws, which fails the test at setup rather than later.
     */
    fun token(name: String): String = runBlocking { (Api.login(name, PW) as ApiResult.Success).data.token }

    /** Stores a session as the login screen does, so the next start opens Home. */
    fun signIn(name: String): String = token(name).also { AuthStore.saveSession(context, it, name) }
}


/** Waits (real time, the app's requests run on IO threads) until a node with this text shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Checks once and returns at once, without waiting. Tests use it inside wait conditions.
 */
fun SemanticsNodeInteractionsProvider.hasNode(text: String) =
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Clicks the clickable node showing this text (titles may repeat a button's word). */
fun SemanticsNodeInteractionsProvider.click(text: String) {
    // onNode demands exactly one match, so the text must label a single clickable node, or the
    // click throws.
    onNode(hasText(text) and hasClickAction()).performClick()
}

/**
 * With the clock stopped (mainClock.autoAdvance = false), moves it on a frame at a time until cond
 * holds, or for at most [frames] frames: under a second, so a 3 s poll stays away unless the test
 * moves the clock on itself. Only the app's requests take real time.
 */
fun ComposeTestRule.stepUntil(frames: Int = 60, cond: () -> Boolean) {
    // Each round tests cond before moving the clock, so a condition already true costs no frame.
    // The 30 ms sleep gives the app's IO threads real time to answer between frames. When the
    // frames run out it returns silently, so callers assert afterwards.
    repeat(frames) { if (cond()) return; mainClock.advanceTimeByFrame(); Thread.sleep(30) }
}
