/*
 * Turns a JSON object with snake_case keys into an immutable Thread record, and a JSON array of
 * such objects into a list of them. fromJson reads each field by its key. It falls back to fixed
 * defaults for threadId, title, replyCount, repliesDelta and archived, and hands the nested quotes
 * and analysis to the Quote and Analysis parsers. listFromJson runs fromJson on each array
 * element, so both entry points apply the same per-field rules.
 */
package io.wellelio.app.generated

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every property has a default, so a Thread can be built with only some fields named. Being a data
 * class, equality and copy cover all the listed properties, nested lists included.
 */
data class Thread(
    public val threadId: String = "",
    public val title: String = "",
    public val url: String? = null,
    public val author: String? = null,
    public val publishedAt: Int? = null,
    public val firstSeenAt: Int? = null,
    public val lastSeenAt: Int? = null,
    public val replyCount: Int = 0,
    public val repliesDelta: Int = 0,
    public val lastActivityAt: Int? = null,
    public val category: String? = null,
    public val categoryConfidence: Double? = null,
    public val brand: String? = null,
    public val product: String? = null,
    public val imageUrl: String? = null,
    public val analysisStatus: String? = null,
    public val analyzedAt: Int? = null,
    public val analysisModel: String? = null,
    public val score: Double? = null,
    public val verdict: String? = null,
    public val quotesStatus: String? = null,
    public val brandSlug: String? = null,
    public val archivedAt: Int? = null,
    public val archiveSource: String? = null,
    public val archived: Boolean = false,
    public val teaser: String? = null,
    public val heroRationale: String? = null,
    public val tags: List<String> = emptyList(),
    public val imageUrls: List<String> = emptyList(),
    public val quotes: List<Quote> = emptyList(),
    public val analysis: Analysis? = null,
) {
    companion object {
        /**
         * Returns null only when the input is null. Any non-null object yields a Thread even if
         * every key is missing: {} gives threadId "", replyCount 0 and archived false.
         */
        fun fromJson(o: JSONObject?): Thread? {
            if (o == null) return null
            return Thread(
                threadId = o.optString("thread_id", ""),
                title = o.optString("title", ""),
                url = o.stringOrNull("url"),
                author = o.stringOrNull("author"),
                publishedAt = o.intOrNull("published_at"),
                firstSeenAt = o.intOrNull("first_seen_at"),
                lastSeenAt = o.intOrNull("last_seen_at"),
                replyCount = o.optInt("reply_count", 0),
                repliesDelta = o.optInt("replies_delta", 0),
                lastActivityAt = o.intOrNull("last_activity_at"),
                category = o.stringOrNull("category"),
                categoryConfidence = o.doubleOrNull("category_confidence"),
                brand = o.stringOrNull("brand"),
                product = o.stringOrNull("product"),
                imageUrl = o.stringOrNull("image_url"),
                analysisStatus = o.stringOrNull("analysis_status"),
                analyzedAt = o.intOrNull("analyzed_at"),
                analysisModel = o.stringOrNull("analysis_model"),
                score = o.doubleOrNull("score"),
                verdict = o.stringOrNull("verdict"),
                quotesStatus = o.stringOrNull("quotes_status"),
                brandSlug = o.stringOrNull("brand_slug"),
                archivedAt = o.intOrNull("archived_at"),
                archiveSource = o.stringOrNull("archive_source"),
                archived = o.optBoolean("archived", false),
                teaser = o.stringOrNull("teaser"),
                heroRationale = o.stringOrNull("hero_rationale"),
                tags = o.stringList("tags"),
                imageUrls = o.stringList("image_urls"),
                quotes = Quote.listFromJson(o, "quotes"),
                analysis = Analysis.fromJson(o.optJSONObject("analysis")),
            )
        }

        fun listFromJson(o: JSONObject?, key: String): List<Thread> {
            // Yields an empty list, never null, when the object is null, the key is absent or its
            // value is not a JSON array.
            val arr: JSONArray = o?.optJSONArray(key) ?: return emptyList()
            val out = ArrayList<Thread>(arr.length())
            for (i in 0 until arr.length()) {
                // optJSONObject returns null for elements that are not objects, and fromJson
                // passes that null through, so such elements are skipped: [{}, 5, {}] gives two
                // threads.
                fromJson(arr.optJSONObject(i))?.let { out.add(it) }
            }
            return out
        }
    }
}
