/*
 * Starts MainActivity with the stub down. It checks that every tab label shows, then waits for the
 * unreachable message, which names the backend URL and offers a retry.
 */
package io.wellelio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The first start: the phone shell over an unreachable backend.
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Order 0 makes the stub's rule the outer one, so it is set up before the activity launches.
     */
    @get:Rule(order = 0) val backend = StubBackend(up = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun phoneStartsOnTheWireTabAndSaysWhenTheDeskIsUnreachable() {
        Tab.entries.forEach { rule.onNodeWithText(it.label).assertExists() }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Can't reach the desk").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(backend.url, substring = true).assertExists()
        rule.onNodeWithText("Try again").assertExists()
    }
}
