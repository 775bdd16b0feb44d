/*
 * Pairs a thread id with its press text, read from thread_id and press_text. Both fields are
 * nullable, and listFromJson collects such pairs from an array under a given key.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class PressText(
    val threadId: String? = null,
    val pressText: String? = null,
) {
    companion object {
        fun fromJson(o: JSONObject?): PressText? {
            if (o == null) return null
            return PressText(
                threadId = stringOrNull(o, "thread_id"),
                pressText = stringOrNull(o, "press_text"),
            )
        }

        /**
         * A null object, or a key that is missing or not an array, gives an empty list rather than
         * null.
         */
        fun listFromJson(o: JSONObject?, key: String): List<PressText> {
            if (o == null) return emptyList()
            val a = o.optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<PressText>()
            for (i in 0 until a.length()) { fromJson(a.optJSONObject(i))?.let { out.add(it) } }
            return out
        }
    }
}
