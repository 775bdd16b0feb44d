/*
 * Wraps the tags array of a response: fromJson passes the tags key to TagCount.listFromJson, so a
 * missing or non-array tags value gives an empty list rather than null.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class TagsResponse(
    val tags: List<TagCount> = emptyList(),
) {
    companion object {
        fun fromJson(o: JSONObject?): TagsResponse? {
            if (o == null) return null
            return TagsResponse(
                tags = TagCount.listFromJson(o, "tags"),
            )
        }

        fun listFromJson(o: JSONObject?, key: String): List<TagsResponse> {
            val a = o?.optJSONArray(key) ?: return emptyList()
            return buildList { for (i in 0 until a.length()) fromJson(a.optJSONObject(i))?.let { add(it) } }
        }
    }
}
