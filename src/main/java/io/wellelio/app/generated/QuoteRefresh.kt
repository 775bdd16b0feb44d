package io.wellelio.app.generated

import org.json.JSONObject

/**
 * A refresh outcome for community quotes: the refreshed `quotes` and the
 * reported `status`, null when no status was reported.
 */
data class QuoteRefresh(
    val quotes: List<Quote> = emptyList(),
    val status: String? = null,
) {
    companion object {
        /**
         * An absent "quotes" array reads as an empty list, indistinguishable from an explicitly
         * empty one.
         */
        fun fromJson(o: JSONObject?): QuoteRefresh? = o?.let {
            QuoteRefresh(
                quotes = Quote.listFromJson(it, "quotes"),
                status = it.stringOrNull("status"),
            )
        }

        /**
         * Non-object elements are skipped rather than failing the whole list.
         */
        fun listFromJson(o: JSONObject?, key: String): List<QuoteRefresh> =
            o?.optJSONArray(key)?.let { a ->
                (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) }
            } ?: emptyList()
    }
}
