/*
 * Robolectric tests of the television shell: the Wire header, opening a card's detail and leaving
 * it with back, and moving between rail sections. The rules run in order. The stub backend sets
 * the base URL, a second rule makes the UiModeManager report television, and only then is
 * MainActivity launched.
 */
package io.wellelio.app

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.wellelio.app.ScreensKit.T102
import io.wellelio.app.ScreensKit.T111
import io.wellelio.app.ScreensKit.back
import io.wellelio.app.ScreensKit.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The television shell.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp-television")
class TvTest {
    @get:Rule(order = 0) val backend = StubBackend()
    // The qualifier alone leaves Robolectric's UiModeManager "normal"; a television reports this.
    @get:Rule(order = 1) val tv = object : ExternalResource() {
        // Runs before the compose rule at order 2, so the activity starts already in television
        // mode.
        override fun before() = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * onFirst takes the earliest match in the tree, so the rail entry must come before any other
     * node that has the same text.
     */
    private fun rail(section: String) = rule.onAllNodesWithText(section).onFirst().performClick()

    @Test
    fun wireHeaderTellsTheLastScanAndACardOpensTheDetailThatBackPops() {
        rule.waitForText("Tonight on the wire")
        rule.waitForText(T102)
        // The stub scanned as it started, moments ago; not a count read as a date in 1970.
        rule.onNodeWithText("just now").assertExists()
        assertTrue(rule.onAllNodesWithText("d ago", substring = true).fetchSemanticsNodes().isEmpty())
        rule.onAllNodesWithText(T102).onFirst().performClick()
        rule.waitForText("THE TAKE")
        // The Wire header is gone, so the detail has replaced the Wire screen.
        rule.onNodeWithText("Tonight on the wire").assertDoesNotExist()
        rule.back()
        rule.waitForText("Tonight on the wire")
    }

    @Test
    fun railSectionsShowTheirScreensAndSavedsActionOpensTopics() {
        rule.waitForText(T102)
        rail("Topics")
        // Picking the free topic narrows the list to T111 and leaves out T102.
        rule.onNodeWithText("free").performClick()
        rule.waitForText(T111)
        rule.onNodeWithText(T102).assertDoesNotExist()
        // Back returns from the topic to the topic list, where Makers is shown.
        rule.back()
        rule.onNodeWithText("Makers").assertExists()
        rail("Saved")
        rule.onNodeWithText("Makers").assertDoesNotExist()
        // Saved has no Makers list, and its Browse topics action opens one.
        rule.onNodeWithText("Browse topics").performClick()
        rule.onNodeWithText("Makers").assertExists()
        rail("Brief")
        rule.waitForText("WEEKLY BRIEF")
        rail("Ask")
        rule.onNodeWithText("Answers come from what the wire has tracked.").assertExists()
        rail("Settings")
        rule.onNodeWithText("Scan now").assertExists()
        // On television the settings section leaves out the weekly brief and ask entries.
        rule.onNodeWithText("Weekly brief").assertDoesNotExist()
        rule.onNodeWithText("Ask the radar").assertDoesNotExist()
        rail("Wire")
        rule.onNodeWithText("Tonight on the wire").assertExists()
    }
}
