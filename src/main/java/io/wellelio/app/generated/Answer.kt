/*
 * Wraps one optional answer string read from the JSON key "answer", and turns an array of such
 * objects into a list that drops entries that are not JSON objects while keeping the rest in
 * order.
 */
package io.wellelio.app.generated

import org.json.JSONObject

public data class Answer(
    public val answer: String? = null,
) {
    public companion object {
        public fun fromJson(json: JSONObject?): Answer? =
            if (json == null) null else Answer(
                answer = json.stringOrNull("answer"),
            )

        public fun listFromJson(json: JSONObject?, key: String): List<Answer> {
            val array = json?.optJSONArray(key) ?: return emptyList()
            return buildList {
                for (i in 0 until array.length()) {
                    fromJson(array.optJSONObject(i))?.let { add(it) }
                }
            }
        }
    }
}
