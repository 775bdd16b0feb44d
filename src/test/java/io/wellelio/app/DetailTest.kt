/*
 * Tests the thread detail end to end against the stub. Before each test, the feed must load ("7
 * alerts") and the hero brief is opened, so every test starts on t102's detail. stub("STOP") holds
 * the stub's replies and stub("CONT") lets them go, which makes in-flight labels visible. The
 * @After resume must run, or teardown hangs. The tests cover every filled block and the back
 * navigation, the share and view intents, re-analysis merged into the feed, follow toasts,
 * press-release fetching and the ask box.
 */
package io.wellelio.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The thread detail through MainActivity on the stub.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class DetailTest {
    /**
     * Order 0 starts the stub before the activity rule launches MainActivity.
     */
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The hero thread's URL. The shared text must start with it, and the link-out must equal it
     * exactly.
     */
    private val cathedral = "https://forum.example/threads/driftwood-cathedral-2.102/"

    @Before
    fun openTheHero() {
        // Waiting for the feed's count means the overview has loaded before the hero button is
        // clicked.
        rule.waitForText("7 alerts")
        rule.onNodeWithText("Open the brief").performClick()
        rule.waitForText("THE TAKE")
    }

    @After fun resumeStub() = stub("CONT") // a paused stub would hang StubBackend.stop

    /**
     * Presses system back through the activity's dispatcher, as the device back key would.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun threadOpensFromHeroHotRowFeedAndByIdWithEveryFilledBlockAndBackReturnsToItsTab() {
        // Every block of t102's detail, from maker and product through counts, score, analysis,
        // highlights, quotes and tags.
        rule.seen("DRIFTWOOD DSP", "  ·  Cathedral 2", titles["t102"]!!, "87", "replies", "+6", "fresh", "posted",
            "software", "type", "8.2", "strong", "Strong", "novelty", "useful", "hype",
            "A real step up in realism for rooms and halls. The higher CPU cost will hurt on laptops.",
            "WHAT'S HAPPENING", "Freeze without clicks", "WORTH IT", "Free upgrade", "WATCH OUT",
            "Roughly double the CPU use", "From the thread", "— plateguy", "#reverb", "#plugin")
        back()
        // The title can appear in more than one place, so the first node is taken.
        rule.onAllNodesWithText(titles["t105"]!!).onFirst().performClick() // the hot row's card
        rule.waitForText("  ·  Tapeworm")
        rule.onAllNodes(bare).onFirst().performClick() // the detail's back button
        rule.onAllNodesWithText(titles["t111"]!!).onFirst().performClick() // a feed row only
        rule.waitForText("  ·  Console 3.0")
        rule.onNodeWithText("From the thread").assertDoesNotExist() // t111 has no quotes
        back()
        rule.onNodeWithText("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Polaris")
        rule.waitForText("1 result")
        // A thread outside the feed still opens, and back returns to Search rather than the Wire.
        rule.onNodeWithText(titles["t101"]!!).performClick() // hardware: not in the feed, fetched by id
        rule.waitForText("HALVORSEN AUDIO")
        // The hardware thread's detail shows its own verdict and score.
        rule.seen("Game changer", "9.1")
        back()
        rule.seen("Search the wire")
    }

    @Test
    fun shareSendsTheUrlThroughAChooserAndLinkOutViewsIt() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The second node here is the share action, since a chooser is the next activity started.
        rule.onAllNodes(bare)[1].performClick()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The getParcelableExtra(String) overload is deprecated on newer APIs, hence the
        // suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // startsWith, because the shared text may carry more after the URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(cathedral))
        rule.onNodeWithText("Gearspace").performClick()
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(cathedral, view.dataString)
    }

    @Test
    fun reanalyzeShowsProgressThenTheNewAnalysisHereAndInTheFeed() {
        // Holding the stub keeps the request in flight, so the progress label can be asserted.
        stub("STOP")
        rule.onNodeWithText("Re-analyze").performClick()
        rule.onNodeWithText("Re-analyzing…").assertExists()
        stub("CONT")
        // The new analysis must replace the old one on this screen once the stub answers.
        rule.waitForText("Re-checked (analysis #2)", true)
        rule.seen("Re-analyze")
        stub("STOP") // holds back the Wire's own refresh, so what shows is the merge
        back()
        rule.seen("Re-checked (analysis #2)", substring = true) // the hero's summary
        rule.seen("Warm · +0.25") // t102's new sentiment, 0.1, in the feed's mood
        stub("CONT")
    }

    @Test
    fun followTogglesWithItsToasts() {
        rule.onNodeWithText("Follow").performClick()
        rule.waitForText("Following — you'll hear about replies")
        rule.onNodeWithText("Following").performClick()
        rule.waitForText("Unfollowed")
        rule.seen("Follow")
    }

    @Test
    fun pressReleaseFetchesItsTextOrComesBackWhenThereIsNone() {
        stub("STOP")
        rule.onNodeWithText("Read the press release").performClick()
        rule.onNodeWithText("Fetching…").assertExists()
        stub("CONT")
        // The fetched release text must appear, followed by its section heading.
        rule.waitForText("Driftwood DSP today announced Cathedral 2.", true)
        rule.seen("THE PRESS RELEASE")
        back()
        rule.onAllNodesWithText(titles["t113"]!!).onFirst().performClick() // no product: no press text
        // STOP again, so t113's fetch also shows its progress label before it returns empty.
        stub("STOP")
        rule.onNodeWithText("Read the press release").performClick()
        rule.onNodeWithText("Fetching…").assertExists()
        stub("CONT")
        // With no text, the button returns to its label and no press-release section is drawn.
        rule.waitForText("Read the press release")
        rule.onNodeWithText("THE PRESS RELEASE").assertDoesNotExist()
    }

    @Test
    fun askSendsANonBlankQuestionByKeyOrButtonAndBlankSendsNothing() {
        // The ask field is the detail's only text field.
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("How is the CPU use?")
        field.performImeAction()
        // The answer comes prefixed with the product name and quotes the thread's drawback.
        rule.waitForText("On the Driftwood DSP Cathedral 2: ", true)
        rule.seen("Roughly double the CPU use (a drawback).", substring = true)
        // The same question path works from the Ask button as well as from the IME action.
        field.performTextReplacement("freeze mode")
        rule.onNodeWithContentDescription("Ask").performClick()
        rule.waitForText("Clean freeze mode.", true)
        // A blank question is tried by button and by key.
        field.performTextReplacement("   ")
        rule.onNodeWithContentDescription("Ask").performClick()
        field.performImeAction()
        // The sleep gives any wrongly sent blank question time to show up before checking that the
        // last answer still stands.
        Thread.sleep(300)
        rule.seen("Clean freeze mode.", substring = true)
        rule.onNodeWithText("Ask a question", substring = true).assertDoesNotExist()
    }
}
