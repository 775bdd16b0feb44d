/*
 * Turns a poll status object into a PollState. The last_* fields are nullable, while running and
 * newThreads always get a value, defaulting to false and 0.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class PollState(
    val running: Boolean = false,
    val lastPoll: Int? = null,
    val lastOk: Int? = null,
    val lastError: String? = null,
    val newThreads: Int = 0,
) {
    companion object {
        fun fromJson(o: JSONObject?): PollState? {
            if (o == null) return null
            // optInt falls back to 0 when new_threads is missing or not numeric, so a 0 here
            // cannot tell "none" from "not sent". The last_* fields go through intOrNull and
            // stringOrNull instead.
            return PollState(
                running = o.optBoolean("running", false),
                lastPoll = intOrNull(o, "last_poll"),
                lastOk = intOrNull(o, "last_ok"),
                lastError = stringOrNull(o, "last_error"),
                newThreads = o.optInt("new_threads", 0),
            )
        }

        fun listFromJson(o: JSONObject?, key: String): List<PollState> {
            if (o == null) return emptyList()
            val a = o.optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<PollState>()
            for (i in 0 until a.length()) { fromJson(a.optJSONObject(i))?.let { out.add(it) } }
            return out
        }
    }
}
