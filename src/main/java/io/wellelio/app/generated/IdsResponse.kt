/*
 * Parses a response that carries lists of favorite and follow ids. ok is true unless the JSON sets
 * it otherwise, and each list is empty when its key is missing and leaves out empty-string
 * entries.
 */
package io.wellelio.app.generated

import org.json.JSONObject

// ====== IdsResponse ======
data class IdsResponse(
    val ok: Boolean = true,
    val favorites: List<String> = emptyList(),
    val follows: List<String> = emptyList(),
) {
    companion object {
        fun fromJson(o: JSONObject?): IdsResponse? {
            if (o == null) return null
            return IdsResponse(
                ok = o.optBoolean("ok", true),
                favorites = o.stringList("favorites"),
                follows = o.stringList("follows"),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<IdsResponse> {
            val arr = o?.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it)) }
        }
    }
}
