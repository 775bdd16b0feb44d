package io.wellelio.app.generated

import org.json.JSONObject

/**
 * A community quote. `badge` uses the fixed tag vocabulary of [QuoteBadge]
 * (praise / skeptical / comparison / concern / buyer); every field is null
 * when the source JSON omitted it.
 */
data class Quote(
    val postId: String? = null,
    val author: String? = null,
    val quote: String? = null,
    val badge: String? = null,
    val note: String? = null,
    val permalink: String? = null,
    val postedAt: Int? = null,
) {
    companion object {
        /**
         * A null object yields null rather than a Quote with every field null.
         */
        fun fromJson(o: JSONObject?): Quote? = o?.let {
            Quote(
                postId = it.stringOrNull("post_id"),
                author = it.stringOrNull("author"),
                quote = it.stringOrNull("quote"),
                badge = it.stringOrNull("badge"),
                note = it.stringOrNull("note"),
                permalink = it.stringOrNull("permalink"),
                postedAt = it.intOrNull("posted_at"),
            )
        }

        /**
         * A missing key or non-array value gives an empty list, and array elements that are not
         * JSON objects are dropped, so indices may shift.
         */
        fun listFromJson(o: JSONObject?, key: String): List<Quote> =
            o?.optJSONArray(key)?.let { a ->
                (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) }
            } ?: emptyList()
    }
}
