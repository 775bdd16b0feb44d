/*
 * Maps one platform entry of a release manifest from JSON, and maps a named array of such entries
 * to a list.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class ReleasePlatform(
    val id: String = "",
    val label: String = "",
    val family: String = "",
    val store: String? = null,
    val storeUrl: String? = null,
    val status: String? = null,
    val requirements: String? = null,
) {
    companion object {
        /**
         * Missing id, label and family fall back to empty strings. The remaining fields go through
         * stringOrNull instead.
         */
        fun fromJson(o: JSONObject?): ReleasePlatform? = o?.let {
            ReleasePlatform(
                it.optString("id", ""),
                it.optString("label", ""),
                it.optString("family", ""),
                stringOrNull(it, "store"),
                stringOrNull(it, "store_url"),
                stringOrNull(it, "status"),
                stringOrNull(it, "requirements"),
            )
        }
        /**
         * Array elements that are not JSON objects are dropped. A null object or a missing array
         * gives an empty list.
         */
        fun listFromJson(o: JSONObject?, key: String): List<ReleasePlatform> =
            o?.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) } } ?: emptyList()
    }
}
