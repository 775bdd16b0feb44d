/*
 * Parses a maker entry with a slug, an optional display name and a count. A missing slug becomes
 * an empty string and a missing count becomes 0.
 */
package io.wellelio.app.generated

import org.json.JSONObject

// ====== Maker ======
data class Maker(
    val slug: String = "",
    val display: String? = null,
    val count: Int = 0,
) {
    companion object {
        fun fromJson(o: JSONObject?): Maker? {
            if (o == null) return null
            return Maker(
                slug = o.optString("slug", ""),
                display = o.stringOrNull("display"),
                count = o.optInt("count", 0),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<Maker> {
            val arr = o?.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it)) }
        }
    }
}
