/*
 * Screen tests over MainActivity and a StubBackend, plus ScreensKit helpers that other test
 * classes import. ScreensKit holds the stub's thread titles, a 20-second text wait, system back,
 * direct HTTP to the stub as this device, and a way to add a thread to the stub's data file.
 * ScreensTest walks Browse, Search, Saved, the account dialog, Scan now, the weekly brief and Ask.
 * The last test swaps the stub for a raw socket that accepts and then drops connections. It shows
 * which AppState calls never reach the network and how failed calls still update state.
 */
package io.wellelio.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import io.wellelio.app.ScreensKit.T102
import io.wellelio.app.ScreensKit.T103
import io.wellelio.app.ScreensKit.T105
import io.wellelio.app.ScreensKit.T111
import io.wellelio.app.ScreensKit.TALL
import io.wellelio.app.ScreensKit.addThread
import io.wellelio.app.ScreensKit.back
import io.wellelio.app.ScreensKit.http
import io.wellelio.app.ScreensKit.waitForText
import io.wellelio.app.data.AppState
import io.wellelio.app.data.AskTurn
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What ScreensTest, SettingsTest and TvTest share (one object, so no top-level name can clash). */
internal object ScreensKit {
    /**
     * The stub's thread titles, as the tests find them on screen.
     */
    const val T101 = "Halvorsen Polaris 8 - eight-voice analog poly with per-voice filters"
    const val T102 = "Driftwood Cathedral 2 reverb is out - new early reflections engine"
    const val T103 = "Kessel Fold: a through-zero wavefolder in 8HP"
    const val T105 = "Otterbyte Tapeworm - free tape saturation plugin"
    const val T111 = "Lumen Console 3.0 mixer app adds routing presets"

    /**
     * Waits up to 20 seconds until at least one node shows the text, as a whole or as a substring.
     */
    fun ComposeTestRule.waitForText(t: String, substring: Boolean = false) =
        waitUntil(20_000) { onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty() }

    fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.back() =
        activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** A call straight to the stub as this app's device. */
    fun StubBackend.http(method: String, path: String, body: String? = null): JSONObject {
        // The device id comes from the app's "gw.prefs", so the stub treats the call as this
        // device's. A non-2xx reply makes inputStream throw.
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Device-Id", ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("gw.prefs", Context.MODE_PRIVATE).getString("deviceId", null))
        // A body is sent only when one is given, and it is written as the string's bytes.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Appends a fresh copy of the thread at [from] to the stub's data file. */
    fun StubBackend.addThread(id: String, title: String, from: Int = 1, vararg kv: Pair<String, Any>) {
        // Copies threads[from] through a string round trip, so the appended entry is independent.
        // Its id, title and zero ages are set first, then kv overrides them.
        val o = JSONObject(data.readText())
        val t = JSONObject(o.getJSONArray("threads").getJSONObject(from).toString())
        (listOf("thread_id" to id, "title" to title, "published_ago" to 0, "last_activity_ago" to 0) + kv).forEach { (k, v) -> t.put(k, v) }
        data.writeText(o.apply { getJSONArray("threads").put(t) }.toString())
    }

    /** A tall phone (still the bottom bar) so lists compose whole; not for dialogs with fields (robolectric#8460). */
    const val TALL = "w411dp-h3000dp"
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Order 0 starts the stub before the activity rule launches MainActivity.
     */
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Expects exactly one node with the text.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test @Config(qualifiers = TALL)
    fun browseOpensATagsAndAMakersThreadsAndBackReturns() {
        rule.waitForText(T102)
        click("Browse")
        click("free") // handed over as Route.Topic(title = "free"), tag = null
        // The topic screen's count. It holds T111, not T102.
        rule.waitForText("2 alerts")
        rule.onNodeWithText(T111).assertExists()
        rule.onNodeWithText(T102).assertDoesNotExist()
        click(T105)
        rule.waitForText("THE TAKE")
        // The first back returns from the detail to the topic, and the second returns to Browse.
        rule.back()
        rule.waitForText("2 alerts")
        rule.back()
        click("Kessel Instruments")
        rule.waitForText(T103)
        rule.onNodeWithText("1 alert").assertExists()
        // The maker screen's own back button returns to the Makers list.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Makers").assertExists()
    }

    @Test @Config(qualifiers = TALL)
    fun searchWaitsForTwoCharactersAndItsResultsOpenTheDetail() {
        click("Search")
        rule.onNode(hasSetTextAction()).performTextInput("t")
        // One character waits out the clock and sleeps on real time, yet no search runs.
        rule.mainClock.advanceTimeBy(1_000)
        Thread.sleep(300)
        rule.onNodeWithText("No matches", substring = true).assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("tapeworm")
        rule.mainClock.advanceTimeBy(400)
        // A full query runs after 400 ms of the main clock and finds one thread.
        rule.waitForText("1 result")
        click(T105)
        rule.waitForText("THE TAKE")
        rule.back()
        rule.onNodeWithText("Search the wire").assertExists()
    }

    @Test @Config(qualifiers = TALL)
    fun savedListsFavouritesAndFollowsAndItsEmptyActionOpensBrowse() {
        rule.waitForText(T102)
        click("Saved")
        click("Browse topics")
        rule.onNodeWithText("Makers").assertExists()
        click("Wire")
        // Stars the first feed row, which the Saved check below expects to be T102.
        rule.onAllNodesWithContentDescription("Favorite")[0].performClick()
        rule.waitForText("Saved to favorites")
        rule.onAllNodesWithText(T105).onFirst().performClick()
        rule.waitForText("Follow")
        click("Follow")
        rule.waitForText("Following — you'll hear about replies")
        rule.back()
        click("Saved")
        rule.onNodeWithText("1 starred").assertExists()
        rule.onNodeWithText("1 followed").assertExists()
        rule.onNodeWithText(T102).assertExists()
        click(T105)
        rule.waitForText("THE TAKE")
    }

    @Test
    fun accountDialogKeepsItselfOpenOnErrorsAndSignsUpOutAndIn() {
        click("You")
        click("Create account")
        rule.onNodeWithText("Name").performTextInput("Ada Vance")
        rule.onNodeWithText("Email").performTextInput("ada@example.com")
        rule.onNodeWithText("Password").performTextInput("123")
        // onLast picks the dialog's submit button over the You tab's button with the same label.
        rule.onAllNodesWithText("Create account").onLast().performClick()
        rule.waitForText("Password must be at least 6 characters")
        // A short password keeps the dialog open with its error.
        rule.onNodeWithText("New Gear Wire account").assertExists()
        rule.onNodeWithText("Password").performTextReplacement("secret1")
        rule.onAllNodesWithText("Create account").onLast().performClick()
        rule.waitForText("Account created")
        rule.onNodeWithText("New Gear Wire account").assertDoesNotExist()
        rule.onNodeWithText("Ada Vance").assertExists()
        click("Sign out")
        rule.waitForText("Signed out — this device keeps its favorites")
        click("Sign in")
        rule.onNodeWithText("Email").performTextInput("ada@example.com")
        rule.onNodeWithText("Password").performTextInput("wrong-one")
        rule.onAllNodesWithText("Sign in").onLast().performClick()
        rule.waitForText("Wrong email or password")
        rule.onNodeWithText("Password").performTextReplacement("secret1")
        rule.onAllNodesWithText("Sign in").onLast().performClick()
        rule.waitForText("Ada Vance")
        rule.onNodeWithText("Sign out").assertExists()
    }

    @Test @Config(qualifiers = TALL)
    fun scanNowPollsTheServerAndTheNewThreadShows() {
        // Added before Scan now, so the server's poll can find it.
        backend.addThread("t201", "Brand new wire item")
        click("You")
        click("Scan now")
        rule.waitForText("Wire refreshed")
        click("Wire")
        rule.waitForText("Brand new wire item")
    }

    @Test @Config(qualifiers = TALL) // with the You tab's brief row
    fun briefShowsTheDigestOpensAPickAndRebuilds() {
        // The expected intro, trend and pick are read from the stub itself.
        val digest = backend.http("GET", "/api/digest")
        val pick = digest.getJSONArray("picks").getJSONObject(0).getString("headline")
        click("You")
        click("Weekly brief")
        rule.waitForText(digest.getString("intro"))
        rule.onNodeWithText(digest.getString("trend")).assertExists()
        click(pick)
        rule.waitForText("THE TAKE")
        rule.back()
        rule.waitForText(pick)
        // A copy of thread 0 with a new product and score. The open brief doesn't show it until
        // Rebuild.
        backend.addThread("t201", "Polaris 9 teased", 0, "product" to "Polaris 9", "score" to 9.9)
        backend.http("POST", "/api/poll")
        rule.onNodeWithText("Polaris 9").assertDoesNotExist()
        click("Rebuild")
        rule.waitForText("Polaris 9")
        rule.back()
        rule.onNodeWithText("Scan now").assertExists()
    }

    @Test @Config(qualifiers = TALL) // with the You tab's ask row
    fun askShowsTheAnswerThenMarksAFailedAskAndIgnoresABlankOne() {
        // The expected answer comes straight from the stub for the same question.
        val answer = backend.http("POST", "/api/ask", """{"question":"reverb plugin"}""").getString("answer")
        click("You")
        click("Ask the radar")
        rule.onNode(hasSetTextAction()).performTextInput("reverb plugin")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText(answer)
        // With the stub gone, the next question fails. It stays visible with its error.
        backend.stop()
        rule.onNode(hasSetTextAction()).performTextInput("any delays?")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("failed")
        rule.onNodeWithText("any delays?").assertExists()
        rule.onNodeWithText("Network error", substring = true).assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // A blank field disables Send, and the IME action adds no turn, so one failed mark
        // remains.
        rule.onNodeWithContentDescription("Send").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performImeAction()
        assertEquals(1, rule.onAllNodesWithText("failed").fetchSemanticsNodes().size)
        rule.onNodeWithText(answer).assertExists()
    }

    @Test // the search, scan and ask rules, on a server that drops every connection
    fun shortSearchesAndBlankQuestionsSendNothingAQuestionShowsBeforeItsAnswerAndAFailedScanStillRefreshes() {
        // hits counts accepted connections. While hold is set, sockets are kept in held, and
        // otherwise they are closed at once, so every request fails.
        val hits = AtomicInteger()
        val hold = AtomicBoolean()
        val held = LinkedBlockingQueue<Socket>()
        val server = ServerSocket(0)
        thread(isDaemon = true) {
            // The loop ends when accept throws after server.close().
            while (true) runCatching { server.accept().let { if (hold.get()) held.add(it) else it.close() }; hits.incrementAndGet() }.onFailure { return@thread }
        }
        pointAppAt("http://127.0.0.1:${server.localPort}")
        val state = AppState(ApplicationProvider.getApplicationContext())
        // Unlike until, this gives up quietly after 20 seconds, and the checks that follow decide
        // the result.
        fun settle(until: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!until() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        settle { hits.get() >= 2 } // me + settings at start
        // The sleep lets start-up connections land before the baseline is taken.
        Thread.sleep(200)
        val before = hits.get()
        runBlocking {
            // " a " is one character after trimming, and the question is blank, so neither
            // connects nor adds a turn.
            assertTrue(state.search(" a ").isEmpty())
            assertEquals("", state.askRadar("   "))
        }
        assertEquals(before, hits.get())
        assertTrue(state.askTurns.isEmpty())
        // Two characters are enough to make search connect.
        runBlocking { state.search("ab") }
        assertTrue(hits.get() > before)
        // Each call below hangs until its connection is let go.
        fun answerHeldCall(check: () -> Unit) = held.poll(20, TimeUnit.SECONDS).also { check(); hold.set(false) }.close()
        hold.set(true)
        // Main.immediate runs askRadar up to its first suspension, so the turn is recorded before
        // the connection is made.
        CoroutineScope(Dispatchers.Main.immediate).launch { state.askRadar("what is new?") }
        // The turn shows while its request is held.
        answerHeldCall { assertEquals(AskTurn(1, "what is new?"), state.askTurns.single()) }
        settle { state.askTurns.single().answer != null }
        // The dropped connection gives the turn an answer and marks it failed.
        assertTrue(state.askTurns.single().failed)
        hold.set(true)
        // The toast shows while the poll is held. After the poll fails, the refresh still runs and
        // replaces the toast.
        state.pollNow()
        answerHeldCall { assertEquals("Scanning the wire…", state.toast?.first) }
        settle { state.toast?.first == "Wire refreshed" && !state.refreshing }
        assertTrue(state.error != null) // only a refresh sets it
        // Closing the socket ends the accept thread's loop.
        server.close()
    }
}
