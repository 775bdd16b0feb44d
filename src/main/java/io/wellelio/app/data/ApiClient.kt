package io.wellelio.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.wellelio.app.generated.API
import io.wellelio.app.generated.Answer
import io.wellelio.app.generated.Digest
import io.wellelio.app.generated.IdsResponse
import io.wellelio.app.generated.MeResponse
import io.wellelio.app.generated.Overview
import io.wellelio.app.generated.PollState
import io.wellelio.app.generated.PressText
import io.wellelio.app.generated.SearchResults
import io.wellelio.app.generated.SettingsEnvelope
import io.wellelio.app.generated.SettingsPatchResponse
import io.wellelio.app.generated.Thread
import io.wellelio.app.generated.Tokens
import io.wellelio.app.generated.User
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP client for the radar backend. Every failure, the network's included, comes out as
 * [ApiException], which is all AppState catches. The base URL, this device's id and the signed-in
 * session are kept in the app's preferences, so they survive a restart.
 */
class ApiClient(context: Context) {

    private val prefs = context.getSharedPreferences("gw.prefs", Context.MODE_PRIVATE)

    /** Favourites, follows and settings belong to this id until an account signs in. */
    private val deviceId: String = prefs.getString(KEY_DEVICE, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE, it).apply() }
    private var token: String? = prefs.getString(KEY_SESSION, null)
    private val images = HashMap<String, Bitmap>()

    var baseUrl: String = prefs.getString(KEY_BASE_URL, null) ?: Tokens.DEFAULT_BASE_URL
        private set

    fun setBaseUrl(url: String) {
        baseUrl = url.trimEnd('/')
        prefs.edit().putString(KEY_BASE_URL, baseUrl).apply()
    }

    // ── feed ─────────────────────────────────────────────────────────────────
    suspend fun overview(category: String?, tag: String?, publisher: String?, scope: String?): Overview =
        parse(call("GET", API.OVERVIEW + query("category" to category, "tag" to tag, "publisher" to publisher, "scope" to scope)), Overview::fromJson)

    suspend fun thread(id: String): Thread = parse(call("GET", API.thread(id)), Thread::fromJson)

    suspend fun search(q: String): List<Thread> = parse(call("GET", API.SEARCH + query("q" to q)), SearchResults::fromJson).results

    suspend fun digest(force: Boolean): Digest = parse(call("GET", API.DIGEST + if (force) "?force=1" else ""), Digest::fromJson)

    suspend fun poll(): PollState = parse(call("POST", API.POLL), PollState::fromJson)

    // ── analysis ─────────────────────────────────────────────────────────────
    suspend fun press(id: String): PressText? = PressText.fromJson(call("GET", API.press(id)))

    suspend fun reanalyze(id: String): Thread = parse(call("POST", API.threadRefresh(id)), Thread::fromJson)

    /** Asks the whole radar, or one thread when [threadId] is given. */
    suspend fun ask(question: String, threadId: String? = null): String =
        parse(call("POST", threadId?.let(API::threadAsk) ?: API.ASK, JSONObject().put("question", question)), Answer::fromJson).answer.orEmpty()

    // ── favourites + follows: each returns the server's whole set ─────────────
    suspend fun favorite(id: String, on: Boolean): Set<String> =
        parse(call(if (on) "POST" else "DELETE", if (on) API.favoriteAdd(id) else API.favoriteRemove(id)), IdsResponse::fromJson).favorites.toSet()

    suspend fun follow(id: String, on: Boolean): Set<String> =
        parse(call(if (on) "POST" else "DELETE", if (on) API.followAdd(id) else API.followRemove(id)), IdsResponse::fromJson).follows.toSet()

    // ── settings ─────────────────────────────────────────────────────────────
    suspend fun settings(): SettingsEnvelope = parse(call("GET", API.SETTINGS), SettingsEnvelope::fromJson)

    // HttpURLConnection can't send PATCH, so it goes as POST with the override header.
    suspend fun patchSettings(patch: JSONObject): SettingsPatchResponse =
        parse(call("POST", API.SETTINGS_PATCH, patch, "X-HTTP-Method-Override" to "PATCH"), SettingsPatchResponse::fromJson)

    // ── account ──────────────────────────────────────────────────────────────
    suspend fun me(): MeResponse = parse(call("GET", API.ME), MeResponse::fromJson)

    suspend fun login(email: String, password: String): User =
        signedIn(call("POST", API.LOGIN, JSONObject().put("email", email).put("password", password)))

    suspend fun register(name: String, email: String, password: String): User =
        signedIn(call("POST", API.REGISTER, JSONObject().put("name", name).put("email", email).put("password", password)))

    /** The session is dropped locally whatever the server answers. */
    suspend fun logout() {
        try { call("POST", API.LOGOUT) } finally { keepSession(null) }
    }

    private fun signedIn(o: JSONObject): User {
        val user = User.fromJson(o.optJSONObject("user")) ?: throw ApiException(500, "The server sent no account")
        keepSession(o.optString("token").ifEmpty { null })
        return user
    }

    private fun keepSession(t: String?) {
        token = t
        prefs.edit().putString(KEY_SESSION, t).apply()
    }

    // ── images ───────────────────────────────────────────────────────────────
    /** A decoded image, cached for the session; null when it can't be had. Relative URLs resolve against the base. */
    suspend fun image(url: String): Bitmap? {
        synchronized(images) { images[url] }?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                val c = URL(if (url.startsWith("/")) baseUrl + url else url).openConnection() as HttpURLConnection
                c.connectTimeout = TIMEOUT_MS
                c.readTimeout = TIMEOUT_MS
                c.inputStream.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()?.also { synchronized(images) { images[url] = it } }
        }
    }

    // ── transport ────────────────────────────────────────────────────────────
    private suspend fun call(method: String, path: String, body: JSONObject? = null, vararg headers: Pair<String, String>): JSONObject =
        withContext(Dispatchers.IO) {
            try {
                val c = URL(baseUrl + path).openConnection() as HttpURLConnection
                c.requestMethod = method
                c.connectTimeout = TIMEOUT_MS
                c.readTimeout = TIMEOUT_MS
                c.setRequestProperty("Accept", "application/json")
                c.setRequestProperty("X-Device-Id", deviceId)
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = c.responseCode
                val text = (if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
                val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
                if (status !in 200..299) {
                    throw ApiException(status, json?.optString("error")?.ifEmpty { null } ?: "The server answered $status")
                }
                json ?: throw ApiException(status, "The server sent an unreadable answer")
            } catch (e: IOException) {
                throw ApiException(0, "Network error: ${e.message ?: e.javaClass.simpleName}")
            } catch (e: IllegalArgumentException) {
                // e.g. a base URL that isn't a URL at all
                throw ApiException(0, "Bad server address: ${e.message}")
            }
        }

    private fun <T> parse(o: JSONObject, from: (JSONObject?) -> T?): T =
        try {
            from(o) ?: throw ApiException(500, "The server sent an empty answer")
        } catch (e: JSONException) {
            throw ApiException(500, "The server sent an unreadable answer")
        }

    private fun query(vararg params: Pair<String, String?>): String =
        params.mapNotNull { (k, v) -> v?.let { "$k=" + URLEncoder.encode(it, "UTF-8") } }
            .joinToString("&")
            .let { if (it.isEmpty()) "" else "?$it" }

    private companion object {
        const val KEY_BASE_URL = "baseUrl"
        const val KEY_DEVICE = "deviceId"
        const val KEY_SESSION = "session"
        const val TIMEOUT_MS = 15_000
    }
}
