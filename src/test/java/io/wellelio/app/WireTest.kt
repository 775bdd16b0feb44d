/*
 * Robolectric tests of the phone's Wire feed against the stub backend. They cover the panels and
 * counts, a sort order kept over restart, server-side filters, live refresh, the offline cache,
 * and favorite stars that roll back. The top-level helpers are also used by other test classes.
 * titles maps thread ids to titles from the stub data file, waitForText polls, seen asserts at
 * once, bare matches icon-only clickables, stub pauses or resumes the backend process, and prefs
 * opens the app's preference file. feed() turns on-screen title positions into thread ids in
 * display order.
 */
package io.wellelio.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// ── helpers shared with DetailTest ──
val titles: Map<String, String> = JSONObject(File("stubs/threads.json").readText()).getJSONArray("threads")
    .let { a -> (0 until a.length()).associate { a.getJSONObject(it).run { getString("thread_id") to getString("title") } } }

/**
 * Returns once any node shows t, and throws after 20 s.
 */
fun ComposeTestRule.waitForText(t: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Checks at once, without waiting. onFirst allows a text that is shown in several nodes.
 */
fun ComposeTestRule.seen(vararg texts: String, substring: Boolean = false) =
    texts.forEach { onAllNodesWithText(it, substring).onFirst().assertExists() }

/** A clickable with neither text nor description: FeedCard's star, the detail's back and share buttons. */
val bare = hasClickAction() and SemanticsMatcher("bare") {
    // Only the presence of the keys is tested, so a node with an empty text still does not count
    // as bare.
    SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
}

/** SIGSTOP / SIGCONT the stub, so a request hangs and the app's in-flight state can be seen. */
fun stub(signal: String) = ProcessHandle.current().descendants()
    .filter { it.info().commandLine().orElse("").contains("StubServer") }
    .forEach { ProcessBuilder("kill", "-$signal", "${it.pid()}").start().waitFor() }

/**
 * This is the same preference file that pointAppAt writes, so tests can set app settings directly.
 */
val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("gw.prefs", Context.MODE_PRIVATE)

// The wire through MainActivity on the stub.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class WireTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Thread ids of the feed rows, top to bottom (rows lie below the "N alerts" header). */
    private fun feed(): List<String> {
        // Only titles whose y lies below this header count as rows. The checks below, which count
        // each id once, rely on copies above it, such as the hot row's, being dropped.
        val top = rule.onNodeWithText(" alerts", substring = true).fetchSemanticsNode().positionInRoot.y
        // Titles are matched exactly. A title shown in several nodes gives one y-and-id pair per
        // node.
        return titles.flatMap { (id, t) -> rule.onAllNodesWithText(t).fetchSemanticsNodes().map { it.positionInRoot.y to id } }
            .filter { it.first > top }.sortedBy { it.first }.map { it.second }
    }

    @After fun resumeStub() = stub("CONT") // a paused stub would hang StubBackend.stop

    // Recreates without waiting, so each caller waits for its own marker afterwards.
    private fun restart() = rule.activityRule.scenario.recreate()

    @Test
    fun wireShowsHeroHotRowStatsTopicsMoodAndTheCountedFeed() {
        rule.waitForText("7 alerts")
        rule.seen("RADAR LIVE", "Refresh", "TOP STORY · PICKED BY THE DESK", "Open the brief",
            "The best-reviewed software release this week with a free upgrade path.",
            "ON THE WIRE", "moving right now", "tracked", "this week", "moving", "analyzed",
            "TOPICS", "#plugin 6", "Driftwood DSP 3", "ROOM MOOD", "Warm · +0.30", "The wire")
        // hot row + feed row
        assertEquals(2, rule.onAllNodesWithText(titles["t105"]!!).fetchSemanticsNodes().size)
        // Compared as a set, because order is checked by the sort test.
        assertEquals(setOf("t102", "t105", "t107", "t108", "t111", "t112", "t113"), feed().toSet())
    }

    @Test
    fun sortReordersAtOnceAndIsKeptAfterARestart() {
        rule.waitForText("7 alerts")
        assertEquals(listOf("t105", "t113", "t102", "t107", "t112", "t108", "t111"), feed())
        rule.onNodeWithText("buzz").performClick()
        // Buzz only swaps t107 and t112 compared with the starting order.
        assertEquals(listOf("t105", "t113", "t102", "t112", "t107", "t108", "t111"), feed())
        rule.onNodeWithText("score").performClick()
        val byScore = listOf("t102", "t107", "t105", "t111", "t112", "t108", "t113")
        assertEquals(byScore, feed())
        // The score order must survive recreation.
        restart()
        rule.waitForText("tracked")
        assertEquals(byScore, feed())
    }

    @Test
    fun categoryTagAndPublisherNarrowTheFeedFromTheServerAndClear() {
        rule.waitForText("7 alerts")
        rule.onNodeWithText("Everything").performClick()
        rule.waitForText("12 alerts")
        rule.onNodeWithText("#synth 3").performClick()
        rule.waitForText("3 alerts")
        rule.onNodeWithText("#synth  ✕").performClick()
        rule.waitForText("12 alerts")
        rule.onNodeWithText("Driftwood DSP 3").performClick()
        rule.waitForText("3 alerts")
        rule.seen(titles["t113"]!!)
        rule.onNodeWithText("Driftwood DSP  ✕").performClick()
        rule.waitForText("12 alerts")
        rule.onNodeWithText("Software").performClick()
        rule.waitForText("7 alerts")
    }

    @Test
    fun liveRefreshRunsEvery150sOnlyWhileOn() {
        rule.waitForText("tracked")
        // With the stub paused, the refresh request hangs, so the in-flight SCANNING state stays
        // on screen.
        stub("STOP")
        rule.mainClock.advanceTimeBy(150_000)
        rule.waitForText("SCANNING")
        stub("CONT")
        rule.waitForText("RADAR LIVE")
        // Writes the preference directly and restarts, so the app starts with live refresh off.
        prefs.edit().putBoolean("liveRefresh", false).commit()
        restart()
        rule.waitForText("tracked")
        backend.stop()
        // With the backend stopped, the header must still read RADAR LIVE after 300 s, which is
        // two refresh periods.
        rule.mainClock.advanceTimeBy(300_000)
        // A real-time pause for any work started on other threads.
        Thread.sleep(500)
        rule.onNodeWithText("RADAR LIVE").assertExists()
    }

    @Test
    fun cachedFeedShowsAtStartOfflineAndTryAgainRecovers() {
        rule.waitForText("tracked")
        // The first load has filled the cache, so a restart with the backend down must show it.
        backend.stop()
        restart()
        rule.seen("7 alerts", titles["t102"]!!)
        rule.waitForText("OFFLINE — CACHED")
        rule.waitForText("Network error", true)
        // Deleting the cached overview leaves nothing to show, which leads to the error screen.
        File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "overview.json").delete()
        restart()
        rule.waitForText("Can't reach the desk")
        // The same port and the same data, so Try again reaches it without pointing the app
        // anywhere new.
        backend.start()
        rule.onNodeWithText("Try again").performClick()
        rule.waitForText("7 alerts")
        rule.seen("RADAR LIVE")
    }

    @Test
    fun starsOnRowHeroAndDetailToggleAndRollBackWhenTheServerFails() {
        rule.waitForText("7 alerts")
        // The row's star is the icon-only clickable whose parent carries the t102 title.
        rule.onNode(bare and hasParent(hasText(titles["t102"]!!))).performClick()
        rule.waitForText("Saved to favorites")
        rule.onNodeWithContentDescription("Unfavorite").performClick()
        rule.waitForText("Removed from favorites")
        rule.onNodeWithText("Open the brief").performClick()
        rule.onNodeWithContentDescription("Favorite").performClick()
        rule.waitForText("Saved to favorites")
        rule.onNodeWithContentDescription("Unfavorite").assertExists()
        // Presses back through the dispatcher, on the activity's thread.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onAllNodesWithText(titles["t105"]!!).onFirst().performClick()
        // Stopped before the tap, so the save fails and the star must roll back to Favorite once
        // the error message is shown.
        backend.stop()
        rule.onNodeWithContentDescription("Favorite").performClick()
        rule.waitForText("Couldn't sync favorite")
        rule.onNodeWithContentDescription("Favorite").assertExists()
    }
}
