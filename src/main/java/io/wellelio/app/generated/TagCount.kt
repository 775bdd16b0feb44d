/*
 * Holds one tag with its count parsed from JSON, where a missing tag becomes an empty string and a
 * missing count 0, and listFromJson returns an empty list when the object or array is absent.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class TagCount(
    val tag: String = "",
    val count: Int = 0,
) {
    companion object {
        fun fromJson(o: JSONObject?): TagCount? {
            if (o == null) return null
            return TagCount(
                tag = o.optString("tag", ""),
                count = o.optInt("count", 0),
            )
        }

        fun listFromJson(o: JSONObject?, key: String): List<TagCount> {
            val a = o?.optJSONArray(key) ?: return emptyList()
            return buildList { for (i in 0 until a.length()) fromJson(a.optJSONObject(i))?.let { add(it) } }
        }
    }
}
