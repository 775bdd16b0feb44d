/*
 * Robolectric tests of the phone's You tab, run against a stub backend process. Each test checks
 * that a change made on screen takes effect at once, reaches the server's settings and survives an
 * activity restart. The backend rule runs first, so the app already points at the stub when
 * MainActivity starts. Switches are found by their position among toggleable nodes. The accent and
 * the glow are read from pixels of a full-window capture, so the checks see what is drawn.
 */
package io.wellelio.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import io.wellelio.app.ScreensKit.T101
import io.wellelio.app.ScreensKit.T102
import io.wellelio.app.ScreensKit.T103
import io.wellelio.app.ScreensKit.TALL
import io.wellelio.app.ScreensKit.addThread
import io.wellelio.app.ScreensKit.http
import io.wellelio.app.ScreensKit.waitForText
import io.wellelio.app.generated.Tokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The phone's You tab.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TALL)
class SettingsTest {
    /**
     * Order 0 runs the backend's before() ahead of the compose rule, so the base-URL preference is
     * written and the process is up before MainActivity launches.
     */
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * The labels must be listed in the order their switches appear in the semantics tree, because
     * the node's own text is never checked.
     */
    private val switches = listOf("Compact density", "Ambient background", "Reduced motion", "Live refresh")
    private fun switch(label: String) = rule.onAllNodes(isToggleable())[switches.indexOf(label)]
    /**
     * Recreating does not wait for content, so this waits until T102 is shown again before the
     * next step.
     */
    private fun restart() = rule.activityRule.scenario.recreate().also { rule.waitForText(T102) }

    private fun screen(): Bitmap {
        // Lets pending recomposition and drawing finish, so the capture shows the latest state.
        rule.waitForIdle()
        lateinit var window: Window
        rule.activityRule.scenario.onActivity { window = it.window }
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
        // Idling the main looper runs what was posted to this handler before the bitmap is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return bmp
    }

    /** The "Sign in" button's fill, which is the accent. */
    private fun accent(): Int = rule.onNodeWithText("Sign in").fetchSemanticsNode().boundsInWindow
        .let { screen().getPixel((it.left + 6 * rule.density.density).toInt(), it.center.y.toInt()) }

    /** The background in the top-left corner: plain, or lit by the ambient glow. */
    private fun glow(): Boolean = screen().getPixel(2, 2) != Tokens.Hex.BG.toInt()

    /**
     * Amber with the glow is the starting state. Each switch is checked both on screen and on the
     * server, and then the server's values are checked again after restarts, including values
     * changed on the server itself.
     */
    @Test
    fun appearanceAppliesAtOnceIsSentKeptAndReadFromTheServerAtStart() {
        rule.waitForText(T102)
        click("You")
        assertEquals(Tokens.Accent.AMBER.accent.toInt(), accent())
        assertTrue(glow())
        click("Violet")
        assertEquals(Tokens.Accent.VIOLET.accent.toInt(), accent())
        // assertIsOff right after the click confirms that the tap flipped the switch, not only the
        // pixels.
        switch("Ambient background").performClick().assertIsOff()
        assertTrue(!glow())
        switch("Ambient background").performClick().assertIsOn()
        assertTrue(glow())
        // Reduced motion hides the glow even though Ambient background is still on.
        switch("Reduced motion").performClick().assertIsOn()
        assertTrue(!glow())
        switch("Compact density").performClick().assertIsOn()
        // The comparison is on serialized text, so the key order must match as well as the values.
        val sent = """{"theme":"violet","density":"compact","ambient":true,"reducedMotion":true}"""
        rule.waitUntil(20_000) { backend.http("GET", "/api/settings").getJSONObject("appearance").toString() == sent }
        restart()
        click("You")
        assertEquals(Tokens.Accent.VIOLET.accent.toInt(), accent())
        switch("Compact density").assertIsOn()
        switch("Reduced motion").assertIsOn()
        // The patch leaves out ambient, so the final glow check still expects the true that was
        // stored before.
        backend.http("POST", "/api/settings", """{"appearance":{"theme":"cyan","density":"comfy","reducedMotion":false}}""")
        restart()
        click("You")
        // Polled, because the accent only turns cyan once the app has read the server's settings
        // after the restart.
        rule.waitUntil(20_000) { accent() == Tokens.Accent.CYAN.accent.toInt() }
        switch("Compact density").assertIsOff()
        switch("Reduced motion").assertIsOff()
        assertTrue(glow())
    }

    @Test
    fun feedDefaultsApplyAreSentAndKept() {
        rule.waitForText(T102)
        click("You")
        click("Everything")
        click("Score")
        rule.waitUntil(20_000) { backend.http("GET", "/api/settings").getJSONObject("feed").toString() == """{"category":"all","sort":"score"}""" }
        restart()
        // Waits for T101, so both rows exist before their positions are compared.
        rule.waitForText(T101)
        // By score, the Duet 4x4 (7.8) comes before the Kessel Fold (7.0), which is newer.
        fun top(t: String) = rule.onNodeWithText(t, substring = true).fetchSemanticsNode().positionInRoot.y
        assertTrue(top("Lumen Duet 4x4") < top(T103))
    }

    @Test
    fun liveRefreshRefreshesQuietlyOnlyWhileOnAndStaysOffAfterARestart() {
        rule.waitForText(T102)
        // The poll makes the stub reread its data, so the added thread can be served.
        backend.addThread("t201", "Heard on the first round")
        backend.http("POST", "/api/poll")
        // 151 s of Compose time is just past a 150 s refresh period, so one live refresh falls
        // due.
        rule.mainClock.advanceTimeBy(151_000)
        rule.waitForText("Heard on the first round")
        click("You")
        switch("Live refresh").performClick().assertIsOff()
        click("Wire")
        rule.waitForText("RADAR LIVE")
        backend.addThread("t202", "Heard on the second round")
        backend.http("POST", "/api/poll")
        rule.mainClock.advanceTimeBy(151_000)
        // mainClock only moves Compose time, so this real sleep gives network work started on
        // other threads a chance to finish before the absence check.
        Thread.sleep(1_000)
        rule.waitForIdle()
        rule.onNodeWithText("Heard on the second round").assertDoesNotExist()
        restart()
        click("You")
        switch("Live refresh").assertIsOff()
    }

    @Test
    fun serverUrlPointsTheAppAtAnotherBackendAndIsKept() {
        // This backend is not a rule, so its before() never runs: the app's base URL is left alone
        // and the process is started by hand, on data where T102 is renamed.
        val other = StubBackend().apply { data.writeText(data.readText().replace(T102, "The other desk's reverb")); start() }
        try {
            rule.waitForText(T102)
            click("You")
            rule.onNode(hasText("Server URL")).performTextReplacement(other.url)
            click("Connect")
            click("Wire")
            rule.waitForText("The other desk's reverb")
            // Recreated directly rather than through restart(), whose wait for T102 would never
            // end on a backend that has renamed it.
            rule.activityRule.scenario.recreate()
            click("You")
            rule.onNodeWithText(other.url).assertExists()
        } finally {
            // Stops the second process even when an assertion has failed.
            other.stop()
        }
    }
}
