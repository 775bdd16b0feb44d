/*
 * Holds the app's Compose-observable state and the actions that change it, all backed by ApiClient
 * calls run on one main-thread coroutine scope. At startup it fills settings and feed filters from
 * shared preferences and shows the last cached overview. It then fetches the user and server
 * appearance preferences in the background. refresh pulls a fresh overview using the current
 * filters, replaces the feed, favorites and follows, and rewrites the JSON cache. Settings changes
 * are saved locally first and then sent to the server, and server failures there are ignored.
 */
package io.wellelio.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.wellelio.app.generated.AppConfig
import io.wellelio.app.generated.Digest
import io.wellelio.app.generated.Overview
import io.wellelio.app.generated.Thread
import io.wellelio.app.generated.Tokens
import io.wellelio.app.generated.Tone
import io.wellelio.app.generated.User
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The single source of truth. It loads the overview, exposes sorted feed
 * views plus actions (favorite, follow, sign-in, ask, poll); favorite and
 * follow update local state optimistically and then sync with the backend.
 */
class AppState(val context: Context) {

    /**
     * The one client every action goes through; setBaseUrl repoints this same instance rather than
     * replacing it.
     */
    val api = ApiClient(context)
    private val prefs = context.getSharedPreferences("gw.prefs", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * launched blocks on the main thread, so every state write inside them happens there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ── feed + derived data ───────────────────────────────────────────────────
    var overview by mutableStateOf<Overview?>(null); private set
    /**
     * Thread ids. The set is always replaced rather than mutated, so Compose sees each change. It
     * comes from a server page, the offline cache, or the set returned by a favorite call.
     */
    var favorites by mutableStateOf<Set<String>>(emptySet()); private set
    var follows by mutableStateOf<Set<String>>(emptySet()); private set
    var user by mutableStateOf<User?>(null); private set
    /**
     * Replaced only when a refreshed page carries a config; otherwise the previous value stays.
     */
    var config by mutableStateOf(AppConfig()); private set
    var settings by mutableStateOf(GwSettings()); private set

    // ── global feed filters ──
    var feedFilter by mutableStateOf("software")   // "software" | "all"
    /**
     * Anything other than "buzz" or "score" sorts as latest. Changing this reorders threads at
     * once, because the getter reads it on every access.
     */
    var feedSort by mutableStateOf("latest")       // latest | buzz | score
    /**
     * The tag and publisher filters only reach the server on the next refresh; setting them does
     * not reload anything.
     */
    var activeTag by mutableStateOf<String?>(null)
    var activePublisher by mutableStateOf<String?>(null)

    // ── ui/meta ────────────────────────────────────────────────────────────────
    var loading by mutableStateOf(false); private set
    /**
     * Set before refresh launches its coroutine, so a second call made before the first finishes
     * returns immediately.
     */
    var refreshing by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /**
     * Text and tone of the current toast; show clears it after a delay only if the text still
     * matches.
     */
    var toast by mutableStateOf<Pair<String, Tone>?>(null); private set
    var digest by mutableStateOf<Digest?>(null); private set
    /**
     * Appended to by askRadar only; each turn's id is the list size at the time plus one.
     */
    var askTurns by mutableStateOf<List<AskTurn>>(emptyList()); private set
    var asking by mutableStateOf(false); private set

    /**
     * Runs after the property initializers above, so settings already has its defaults when
     * loadSettings overwrites it. The cached feed appears before any network response.
     */
    init {
        loadSettings()
        loadOffline()           // show last-known feed instantly
        scope.launch {
            // refreshMe launches its own coroutine, so it runs alongside the settings fetch below
            // instead of before it.
            refreshMe()
            // also pull server-side appearance preferences
            runCatching { api.settings() }.onSuccess { p ->
                p.appearance?.let {
                    // Server appearance replaces the in-memory settings but is not written back to
                    // preferences here; local prefs keep their old values until the next
                    // persistSettings.
                    settings = settings.copy(
                        accent = Tokens.Accent.parse(it.theme),
                        compact = it.density == "compact",
                        ambient = it.ambient,
                        reducedMotion = it.reducedMotion,
                    )
                }
                // Drops the signed-in user when the server reports no account.
                if (!p.account) user = null
            }
        }
    }

    // ── derived views ────────────────────────────────────────────────────────────
    val hero get() = overview?.hero
    /**
     * These getters read the current overview on every access and give null or an empty list
     * before anything has loaded.
     */
    val hot get() = overview?.hot ?: emptyList()
    val stats get() = overview?.stats
    val tags get() = overview?.tagCounts ?: emptyList()
    val publishers get() = overview?.publishers ?: emptyList()
    /** The active feed, sorted by [feedSort]. */
    val threads: List<Thread>
        get() {
            // buzz ranks by repliesDelta and breaks ties by replyCount, so deltas 5, 5, 2 with
            // counts 10 and 30 on the fives put the 30-reply thread first. For latest, a thread
            // with neither timestamp falls back to 0 and goes last; for score, a missing score
            // counts as 0.0.
            val all = overview?.threads ?: emptyList()
            return when (feedSort) {
                "buzz" -> all.sortedWith(
                    compareByDescending<Thread> { it.repliesDelta }.thenByDescending { it.replyCount })
                "score" -> all.sortedByDescending { it.score ?: 0.0 }
                else -> all.sortedByDescending { it.lastActivityAt ?: it.publishedAt ?: 0 }
            }
        }
    /**
     * Filters the sorted list, so saved and followed threads keep the current sort order.
     */
    val savedThreads: List<Thread> get() = threads.filter { it.threadId in favorites }
    val followedThreads: List<Thread> get() = threads.filter { it.threadId in follows }
    /** Average sentiment over the loaded threads, or null when none is scored. */
    val mood: Double?
        get() {
            // Averages over all loaded threads regardless of sort, skipping unscored ones rather
            // than counting them as zero: scores 0.2 and 0.6 plus one unscored thread give 0.4.
            val scores = (overview?.threads ?: emptyList()).mapNotNull { it.analysis?.sentimentScore }
            return if (scores.isEmpty()) null else scores.average()
        }

    fun isFavorite(id: String) = id in favorites
    fun isFollowing(id: String) = id in follows

    // ── refresh ────────────────────────────────────────────────────────────────────
    fun refresh(quiet: Boolean = false) {
        if (refreshing) return
        refreshing = true
        // The full loading indicator shows only when nothing is on screen yet; a quiet refresh
        // leaves loading alone, though finally still clears it.
        if (!quiet) loading = overview == null
        scope.launch {
            try {
                // "all" is sent as no category; any other filter value goes through as the
                // category name.
                val page = api.overview(
                    if (feedFilter == "all") null else feedFilter,
                    activeTag, activePublisher, null,
                )
                overview = page
                // The server's lists replace the local sets outright, including any optimistic
                // toggle still waiting on its own response.
                favorites = page.favorites.toSet()
                follows = page.follows.toSet()
                page.config?.let { config = it }
                error = null
                // The cache is rewritten only after a successful fetch.
                saveOffline(page)
            } catch (e: ApiException) {
                // Only ApiException is handled here. The cache is loaded only when nothing is on
                // screen, and the error is set either way, so a stale feed can sit next to an
                // error message.
                if (overview == null) loadOffline()
                error = e.message
            } finally {
                refreshing = false; loading = false
            }
        }
    }

    fun refreshMe() {
        scope.launch {
            // A failure leaves user at its previous value.
            runCatching { api.me() }.onSuccess { user = it.user }
        }
    }

    /** Fetches the threads for a tag or publisher; empty on failure. */
    suspend fun filteredThreads(tag: String? = null, publisher: String? = null): List<Thread> =
        runCatching { api.overview(null, tag, publisher, null).threads }.getOrDefault(emptyList())

    /** A single thread — from the loaded feed, or fetched by id. */
    suspend fun thread(id: String): Thread? =
        (overview?.threads?.firstOrNull { it.threadId == id }
            ?: overview?.hot?.firstOrNull { it.threadId == id }
            ?: overview?.hero?.takeIf { it.threadId == id })
            ?: runCatching { api.thread(id) }.getOrNull()

    // ── actions ──────────────────────────────────────────────────────────────────
    suspend fun press(id: String): String? =
        runCatching { api.press(id)?.pressText }.getOrNull()

    /**
     * On success the returned thread replaces its copies in the feed; on failure the result is
     * null and the feed is unchanged.
     */
    suspend fun reanalyze(id: String): Thread? =
        runCatching { api.reanalyze(id) }.getOrNull()?.also { merge(it) }

    /**
     * Swaps the thread in by threadId wherever it appears in hero, hot and threads. It does
     * nothing before an overview exists and never adds a thread that isn't already there.
     */
    private fun merge(thread: Thread) {
        val o = overview ?: return
        overview = o.copy(
            hero = if (o.hero?.threadId == thread.threadId) thread else o.hero,
            hot = o.hot.map { if (it.threadId == thread.threadId) thread else it },
            threads = o.threads.map { if (it.threadId == thread.threadId) thread else it },
        )
    }

    /**
     * The direction comes from the current set, so calling this twice quickly turns the id on and
     * then off again.
     */
    fun toggleFavorite(id: String) {
        val on = id !in favorites
        favorites = if (on) favorites + id else favorites - id   // optimistic
        scope.launch {
            try {
                // The server's returned set replaces the local one wholesale, not just this id.
                favorites = api.favorite(id, on)
                show(if (on) "Saved to favorites" else "Removed from favorites", if (on) Tone.AMBER else Tone.BLUE)
            } catch (e: ApiException) {
                // Rolls back only this id against the current set, leaving other changes made
                // meanwhile: {a} toggled on for b gives {a, b}, and a failure returns it to {a}.
                favorites = if (on) favorites - id else favorites + id
                show("Couldn't sync favorite", Tone.RED)
            }
        }
    }

    /**
     * Same optimistic flow as toggleFavorite, applied to follows.
     */
    fun toggleFollow(id: String) {
        val on = id !in follows
        follows = if (on) follows + id else follows - id
        scope.launch {
            try {
                follows = api.follow(id, on)
                show(if (on) "Following — you'll hear about replies" else "Unfollowed", if (on) Tone.AMBER else Tone.BLUE)
            } catch (e: ApiException) {
                follows = if (on) follows - id else follows + id
                show("Couldn't sync follow", Tone.RED)
            }
        }
    }

    /** Server-side search; queries shorter than two characters return nothing. */
    suspend fun search(query: String): List<Thread> {
        val trimmed = query.trim()
        // Length is checked after trimming, so "  a " becomes "a", length 1, and returns empty
        // without a request.
        if (trimmed.length < 2) return emptyList()
        // A failed request also yields an empty list, so callers cannot tell it apart from no
        // matches.
        return runCatching { api.search(trimmed) }.getOrDefault(emptyList())
    }

    /** Asks the radar and records the exchange in [askTurns]; returns the answer,
     *  or the error message on failure. */
    suspend fun askRadar(question: String): String? {
        val trimmed = question.trim()
        // A blank question returns an empty string and records no turn.
        if (trimmed.isEmpty()) return ""
        // With two turns recorded the new id is 3; ids stay unique while turns are only ever
        // appended.
        val id = askTurns.size + 1
        askTurns = askTurns + AskTurn(id, trimmed)
        asking = true
        return try {
            val answer = api.ask(trimmed)
            // The turn is matched by id, so the answer lands on the right turn even if others were
            // added while waiting.
            askTurns = askTurns.map { if (it.id == id) it.copy(answer = answer) else it }
            answer
        } catch (e: ApiException) {
            // A failed turn keeps the message in the answer slot, marked as failed.
            askTurns = askTurns.map { if (it.id == id) it.copy(answer = e.message, failed = true) else it }
            e.message
        } finally { asking = false }
    }

    /** Ask about a single on-screen thread. */
    suspend fun askThread(id: String, question: String): String? {
        // Shares the asking flag with askRadar but records no turn and sends the question
        // untrimmed.
        asking = true
        return try { api.ask(question, id) }
        catch (e: ApiException) { e.message }
        finally { asking = false }
    }

    fun loadDigest(force: Boolean = false) {
        scope.launch {
            // A failed fetch keeps the previous digest.
            runCatching { api.digest(force) }.onSuccess { digest = it }
        }
    }

    fun pollNow() {
        show("Scanning the wire…", Tone.AMBER)
        scope.launch {
            // A failed poll is ignored. refresh only launches its own coroutine, so "Wire
            // refreshed" appears before the new feed has arrived, and refresh returns early if one
            // is already running.
            runCatching { api.poll() }
            refresh(quiet = true)
            show("Wire refreshed", Tone.GREEN)
        }
    }

    /** @return true on success. Errors surface as toasts. */
    suspend fun signIn(email: String, password: String): Boolean = try {
        user = api.login(email, password)
        // The feed reload runs in the background, so this returns true before favorites and
        // follows for the new user are loaded.
        refresh(quiet = true)
        show("Welcome back", Tone.GREEN); true
    } catch (e: ApiException) { show(e.message, Tone.RED); false }

    /** Creates an account and signs in; errors surface as toasts. */
    suspend fun signUp(name: String, email: String, password: String): Boolean = try {
        // Same flow as signIn: the user is set from the register response, then a background quiet
        // refresh follows.
        user = api.register(name, email, password)
        refresh(quiet = true)
        show("Account created", Tone.GREEN); true
    } catch (e: ApiException) { show(e.message, Tone.RED); false }

    fun signOut() {
        scope.launch {
            // A failed logout is ignored; the user is still cleared locally, and the reload picks
            // up whatever the server now returns.
            runCatching { api.logout() }
            user = null
            refresh(quiet = true)
            show("Signed out — this device keeps its favorites", Tone.BLUE)
        }
    }

    /** Applies and persists the feed defaults, mirroring them to the server. */
    fun setFeedDefaults(category: String, sort: String) {
        // The sort applies at once through the threads getter; the category takes effect on the
        // next refresh, which this does not start.
        feedFilter = category
        feedSort = sort
        settings = settings.copy(feedCategory = category, feedSort = sort)
        // Local prefs are saved before the server call, so a failed patch still leaves the choice
        // in place on this device.
        persistSettings()
        scope.launch {
            runCatching {
                api.patchSettings(JSONObject()
                    .put("feed", JSONObject().put("category", category).put("sort", sort)))
            }
        }
    }

    /** Apply + mirror appearance prefs (server-side + platform-local). */
    fun updateAppearance(transform: (GwSettings) -> GwSettings) {
        // The transform gets the current settings, and its result is saved locally first. The
        // server receives the accent name lowercased and density as "compact" or "comfy", matching
        // the "compact" check applied when server appearance is read at startup.
        settings = transform(settings)
        persistSettings()
        scope.launch {
            runCatching {
                api.patchSettings(JSONObject()
                    .put("appearance", JSONObject()
                        .put("theme", settings.accent.name.lowercase())
                        .put("density", if (settings.compact) "compact" else "comfy")
                        .put("ambient", settings.ambient)
                        .put("reducedMotion", settings.reducedMotion)))
            }
        }
    }

    /** Points the API at another backend and reloads. */
    fun setBaseUrl(url: String) {
        // A non-quiet refresh; the old backend's feed stays visible until the new one arrives, and
        // loading shows only if nothing is loaded.
        api.setBaseUrl(url)
        refresh()
    }

    /**
     * Each toast lasts 3400 ms unless replaced. Showing the same text twice within that time lets
     * the first timer clear the second toast early, because only the text is compared.
     */
    fun show(text: String, tone: Tone = Tone.GREEN) {
        toast = text to tone
        scope.launch {
            delay(3400)
            if (toast?.first == text) toast = null
        }
    }

    // ── persisted local prefs ────────────────────────────────────────────────────────
    private fun persistSettings() = prefs.edit()
        .putString("accent", settings.accent.name)
        .putBoolean("compact", settings.compact)
        .putBoolean("ambient", settings.ambient)
        .putBoolean("reducedMotion", settings.reducedMotion)
        .putBoolean("liveRefresh", settings.liveRefresh)
        .putString("feedCategory", settings.feedCategory)
        .putString("feedSort", settings.feedSort)
        .apply()

    private fun loadSettings() {
        // Missing keys fall back to these defaults, and the elvis fallbacks cover a stored null
        // string.
        settings = GwSettings(
            accent = Tokens.Accent.parse(prefs.getString("accent", "AMBER")),
            compact = prefs.getBoolean("compact", false),
            ambient = prefs.getBoolean("ambient", true),
            reducedMotion = prefs.getBoolean("reducedMotion", false),
            liveRefresh = prefs.getBoolean("liveRefresh", true),
            feedCategory = prefs.getString("feedCategory", "software") ?: "software",
            feedSort = prefs.getString("feedSort", "latest") ?: "latest",
        )
        // The live feed filters start from the saved defaults.
        feedFilter = settings.feedCategory
        feedSort = settings.feedSort
    }

    // ── offline cache (last overview) ──────────────────────────────────────────────────
    private fun offlineFile(): File = File(context.cacheDir, "overview.json")

    private fun saveOffline(o: Overview) {
        // Write failures are swallowed; the cache is best-effort.
        runCatching { offlineFile().writeText(overviewToJson(o).toString()) }
    }

    private fun loadOffline() {
        val f = offlineFile()
        // With no file there is nothing to show. A parse failure inside runCatching leaves the
        // current state as it was.
        if (!f.exists()) return
        runCatching {
            overview = Overview.fromJson(JSONObject(f.readText()))
            // Favorites and follows come from the cached page, so toggles made after it was
            // written are not in it.
            favorites = overview?.favorites?.toSet() ?: emptySet()
            follows = overview?.follows?.toSet() ?: emptySet()
        }
    }

    // Serializes the overview for the offline cache.
    private fun overviewToJson(o: Overview): JSONObject {
        // Local helper that appends each thread's JSON to the receiver array.
        fun JSONArray.threads(list: List<Thread>) {
            for (t in list) put(threadToJson(t))
        }
        val json = JSONObject()
        // Only threads, hot, hero, favorites, follows and scope are written; stats, tag counts,
        // publishers and config are not part of the cache.
        json.put("threads", JSONArray().also { it.threads(o.threads) })
        json.put("hot", JSONArray().also { it.threads(o.hot) })
        // org.json drops a key whose value is null, so a missing hero leaves no "hero" key at all.
        json.put("hero", o.hero?.let { threadToJson(it) })
        json.put("favorites", JSONArray(o.favorites))
        json.put("follows", JSONArray(o.follows))
        // A null scope is stored as "current".
        json.put("scope", o.scope ?: "current")
        return json
    }

    private fun threadToJson(t: Thread): JSONObject {
        // Optional fields are written only when non-null; required ones go through put directly.
        fun JSONObject.maybe(k: String, v: Any?) { if (v != null) put(k, v) }
        return JSONObject().apply {
            put("thread_id", t.threadId); put("title", t.title)
            maybe("url", t.url); maybe("published_at", t.publishedAt)
            // Reply counts are always written, so cached threads keep their buzz sort keys.
            put("reply_count", t.replyCount); put("replies_delta", t.repliesDelta)
            maybe("last_activity_at", t.lastActivityAt)
            maybe("category", t.category); maybe("brand", t.brand); maybe("product", t.product)
            maybe("image_url", t.imageUrl); maybe("score", t.score); maybe("verdict", t.verdict)
            maybe("brand_slug", t.brandSlug); maybe("teaser", t.teaser); maybe("hero_rationale", t.heroRationale)
            put("tags", JSONArray(t.tags))
            // The analysis object is written only when present. Its fields use plain put, so any
            // null among them drops that key.
            t.analysis?.let { a ->
                put("analysis", JSONObject().apply {
                    put("summary", a.summary); put("critique", a.critique); put("verdict", a.verdict)
                    put("novelty_score", a.noveltyScore); put("usefulness_score", a.usefulnessScore)
                    put("hype_score", a.hypeScore); put("sentiment_score", a.sentimentScore)
                    put("pros", JSONArray(a.pros)); put("cons", JSONArray(a.cons))
                    put("key_highlights", JSONArray(a.keyHighlights))
                })
            }
            // Quotes are always written as an array, empty when the thread has none.
            put("quotes", JSONArray().also { arr ->
                for (q in t.quotes) arr.put(JSONObject().apply {
                    put("quote", q.quote); put("badge", q.badge); put("author", q.author); put("note", q.note) })
            })
        }
    }
}
