/*
 * Pairs a search query string with its result threads, both parsed from one JSON object. Parsing
 * the results array is delegated to Thread.listFromJson.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class SearchResults(
    val query: String? = null,
    val results: List<Thread> = emptyList(),
) {
    companion object {
        fun fromJson(o: JSONObject?): SearchResults? = o?.let {
            SearchResults(
                stringOrNull(it, "query"),
                Thread.listFromJson(it, "results"),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<SearchResults> =
            o?.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) } } ?: emptyList()
    }
}
