/*
 * Reads a feed's category and sort from JSON, each null when its key is absent or JSON null.
 * listFromJson maps the array under a key and drops entries that are not objects.
 */
package io.wellelio.app.generated

import org.json.JSONObject

// ====== FeedSettings ======
data class FeedSettings(
    val category: String? = null,
    val sort: String? = null,
) {
    companion object {
        fun fromJson(o: JSONObject?): FeedSettings? {
            if (o == null) return null
            return FeedSettings(
                category = o.stringOrNull("category"),
                sort = o.stringOrNull("sort"),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<FeedSettings> {
            val arr = o?.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it)) }
        }
    }
}
