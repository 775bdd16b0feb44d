/*
 * Maps a JSON reply to an Ack whose ok flag defaults to true when absent.
 */
package io.wellelio.app.generated

import org.json.JSONObject

/** Result of an action that has no interesting payload. */
data class Ack(val ok: Boolean = true) {
    companion object {
        fun fromJson(o: JSONObject?): Ack? = if (o == null) null else Ack(ok = o.optBoolean("ok", true))
        /**
         * A null object or missing key gives an empty list; array entries that are not objects are
         * skipped.
         */
        fun listFromJson(o: JSONObject?, key: String): List<Ack> = o?.optJSONArray(key)?.let { a -> buildList { for (i in 0 until a.length()) { fromJson(a.optJSONObject(i))?.let { add(it) } } } } ?: emptyList()
    }
}
