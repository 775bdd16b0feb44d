/*
 * Drives AppState directly, with no Compose, to check sorting, lenient parsing, the refresh guard,
 * favorite rollback and the offline cache. The stub starts down, and each test that needs it calls
 * backend.start(). State changes are checked through the until helper, which idles the main looper
 * between polls so work posted there runs. The first test writes overview.json before building
 * AppState, so the constructor loads that cache. The last test reads the cache back through a
 * second AppState.
 */
package io.wellelio.app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Analysis
import io.wellelio.app.generated.Quote
import io.wellelio.app.generated.TagCount
import io.wellelio.app.generated.Thread
import io.wellelio.app.generated.tagCountsFrom
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// AppState's rules and the generated/ parsers' edge cases that no screen test reaches.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val backend = StubBackend(up = false)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Resumes the stub after each test, so a test that paused it cannot hang teardown.
     */
    @After fun resumeStub() = stub("CONT") // a paused stub would hang StubBackend.stop

    /**
     * Polls cond for up to 20 seconds and fails with "timed out" once that has passed.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); java.lang.Thread.sleep(20)
        }
    }

    @Test
    fun cachedOverviewWithOddFieldsParsesLenientlyAndSortsTiesAndNulls() {
        // Holds one bad value per field: a non-object hero, non-thread hot entries, a blank
        // favorite id, a string replies_delta and score, a blank tag, a null analysis and a
        // non-object thread.
        File(context.cacheDir, "overview.json").writeText("""{"hero": "no object", "hot": [1, null], "favorites": ["b", ""],
            "threads": [
              {"thread_id": "a", "replies_delta": 2, "reply_count": 5, "published_at": 100, "analysis": {"sentiment_score": 0.2}},
              {"thread_id": "b", "replies_delta": 2, "reply_count": 9, "score": -2, "last_activity_at": 50, "analysis": {"sentiment_score": -0.4}},
              {"thread_id": "c", "replies_delta": "lots", "score": "", "tags": ["x", "", "y"], "analysis": null},
              {"thread_id": "d", "replies_delta": 5, "score": 7.5, "last_activity_at": 300, "published_at": 1},
              "junk"]}""")
        val state = AppState(context)
        // apply returns the state, so each call sets the sort and then reads the ids in order.
        fun order(sort: String) = state.apply { feedSort = sort }.threads.joinToString("") { it.threadId }
        // d (300) comes before a (published 100) and b (50). c has no times and goes last.
        assertEquals("dabc", order("latest")) // last activity, else published, else last
        assertEquals("dabc", order("nonsense"))
        // d has growth 5. a and b both have 2, and b's 9 replies beat a's 5. c's "lots" counts as
        // no growth.
        assertEquals("dbac", order("buzz")) // reply growth, ties by replies
        // d has 7.5, a and c tie at 0.0 in input order, and b has -2.
        assertEquals("dacb", order("score")) // no score counts as 0.0, ties keep their order
        // The junk entry is dropped, and c's blank tag is removed.
        assertEquals(Thread(threadId = "c", tags = listOf("x", "y")), state.threads.first { it.threadId == "c" })
        assertNull(state.hero)
        assertTrue(state.hot.isEmpty())
        // The blank favorite id is dropped.
        assertEquals(setOf("b"), state.favorites)
        // Only a (0.2) and b (-0.4) carry sentiment: (0.2 - 0.4) / 2 = -0.1.
        assertEquals(-0.1, state.mood!!, 1e-9) // unscored threads are skipped
        assertEquals(Thread(), Thread.fromJson(org.json.JSONObject("{}")))
        // ["b"] without a count, 7 and null are dropped. A bare "d" gets count 0.
        assertEquals(listOf(TagCount("a", 5), TagCount("c", 2), TagCount("d", 0)),
            tagCountsFrom(JSONArray("""[["a", 5], ["b"], {"tag": "c", "count": 2}, "d", 7, null]""")))
    }

    @Test
    fun refreshGuardAndFavoriteRollbackKeepingOtherIds() {
        backend.start()
        val state = AppState(context)
        stub("STOP") // requests hang until CONT
        // The quiet refresh sets refreshing but not loading.
        state.refresh(quiet = true)
        state.refresh() // dropped while the first is in flight, so no spinner
        assertTrue(state.refreshing)
        assertFalse(state.loading)
        stub("CONT")
        until { state.overview != null && !state.refreshing }
        assertFalse(state.loading)
        // The server refuses unknown ids; x's rollback lands while y is still in flight.
        stub("STOP")
        state.toggleFavorite("x")
        // CONT lets x's request get refused during the sleep, then STOP holds y's request.
        stub("CONT"); java.lang.Thread.sleep(300); stub("STOP")
        state.toggleFavorite("y")
        // Idling delivers x's rollback. It removes only x and keeps y's optimistic add.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("y"), state.favorites)
        assertEquals("Couldn't sync favorite", state.toast?.first)
        stub("CONT")
        // y is refused too once released, so both ids end up rolled back.
        until { state.favorites.isEmpty() }
    }

    /**
     * Rebuilds a Thread from only the fields the screens show, so the cache comparison ignores
     * anything else.
     */
    private fun Thread.shown() = Thread(threadId, title, url, publishedAt = publishedAt, replyCount = replyCount,
        repliesDelta = repliesDelta, lastActivityAt = lastActivityAt, category = category, brand = brand, product = product,
        imageUrl = imageUrl, score = score, verdict = verdict, brandSlug = brandSlug, archived = archived, teaser = teaser,
        heroRationale = heroRationale, tags = tags, quotes = quotes.map { Quote(author = it.author, quote = it.quote, badge = it.badge, note = it.note) },
        analysis = analysis?.run {
            Analysis(summary = summary, pros = pros, cons = cons, verdict = verdict, critique = critique, noveltyScore = noveltyScore,
                usefulnessScore = usefulnessScore, hypeScore = hypeScore, sentimentScore = sentimentScore, keyHighlights = keyHighlights)
        })

    @Test
    fun offlineCacheRoundTripKeepsWhatTheScreensShowAndTheSavedIds() {
        backend.start()
        val live = AppState(context)
        // Each await waits for the toast that follows the server's acceptance.
        live.toggleFavorite("t102")
        until { live.toast?.first == "Saved to favorites" }
        live.toggleFollow("t105")
        until { live.toast?.first?.startsWith("Following") == true }
        live.feedFilter = "all"
        live.refresh()
        until { live.overview != null && !live.refreshing }
        // A fresh AppState, built without a refresh, loads its overview from the cache that live
        // wrote.
        val cached = AppState(context).overview!!
        val o = live.overview!!
        // The "all" filter brings in the whole stub set of 12 threads, hardware t101 included as
        // hero.
        assertEquals(12, cached.threads.size)
        assertEquals(o.threads.map { it.shown() }, cached.threads.map { it.shown() })
        assertEquals(o.hot.map { it.shown() }, cached.hot.map { it.shown() })
        assertEquals("t101", cached.hero?.threadId)
        assertEquals(o.hero?.shown(), cached.hero?.shown())
        assertEquals(listOf("t102") to listOf("t105"), cached.favorites to cached.follows)
    }
}
