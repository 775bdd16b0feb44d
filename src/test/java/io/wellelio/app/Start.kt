package io.wellelio.app

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not part of the test run: starts the stub backend, points the app's
 * own base-URL setting at it, launches MainActivity under Robolectric, waits for the Wire feed,
 * prints the texts on screen and saves a screenshot to target/screens/. -Dtv=true does the same
 * for the television shell.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val tv = System.getProperty("tv") == "true"
        if (tv) {
            // a leanback device: the app's isTelevision() check reads this feature
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-television")
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val ready = if (tv) "Tonight on the wire" else "TOP STORY · PICKED BY THE DESK"
        val shown = runCatching { rule.waitUntil(60_000) { rule.onAllNodesWithText(ready).fetchSemanticsNodes().isNotEmpty() } }
        // images arrive from IO threads after the feed: give them a moment before the screenshot
        repeat(20) { Thread.sleep(100); rule.waitForIdle() }
        println("── ${if (tv) "television" else "phone"} shell on ${backend.url} ──")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        var activity: Activity? = null
        scenario.onActivity { activity = it }
        val window = activity!!.window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val out = File("target/screens/${if (tv) "tv" else "phone"}.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        shown.getOrThrow()
    }
}
