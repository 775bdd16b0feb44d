/*
 * Converts JSON product-analysis objects, keyed in snake_case, into immutable Analysis values,
 * either one object at a time or a whole array under a given key. listFromJson looks up the array,
 * passes each element to fromJson, and keeps only the non-null results in their original order.
 */
package io.wellelio.app.generated

import org.json.JSONObject

/**
 * Text and score fields are nullable and list fields default to empty, so a record built with no
 * arguments holds no values.
 */
public data class Analysis(
    public val category: String? = null,
    public val tags: List<String> = emptyList(),
    public val categoryConfidence: Double? = null,
    public val brand: String? = null,
    public val product: String? = null,
    public val summary: String? = null,
    public val whatsNew: String? = null,
    public val useCase: String? = null,
    public val pros: List<String> = emptyList(),
    public val cons: List<String> = emptyList(),
    public val verdict: String? = null,
    public val critique: String? = null,
    public val noveltyScore: Double? = null,
    public val usefulnessScore: Double? = null,
    public val hypeScore: Double? = null,
    public val sentimentLabel: String? = null,
    public val sentimentScore: Double? = null,
    public val keyHighlights: List<String> = emptyList(),
) {
    public companion object {
        /**
         * Returns null only for a null input; otherwise each property is read from its snake_case
         * key through the stringOrNull, stringList and doubleOrNull helpers, for example whatsNew
         * from "whats_new".
         */
        public fun fromJson(json: JSONObject?): Analysis? =
            if (json == null) null else Analysis(
                category = json.stringOrNull("category"),
                tags = json.stringList("tags"),
                categoryConfidence = json.doubleOrNull("category_confidence"),
                brand = json.stringOrNull("brand"),
                product = json.stringOrNull("product"),
                summary = json.stringOrNull("summary"),
                whatsNew = json.stringOrNull("whats_new"),
                useCase = json.stringOrNull("use_case"),
                pros = json.stringList("pros"),
                cons = json.stringList("cons"),
                verdict = json.stringOrNull("verdict"),
                critique = json.stringOrNull("critique"),
                noveltyScore = json.doubleOrNull("novelty_score"),
                usefulnessScore = json.doubleOrNull("usefulness_score"),
                hypeScore = json.doubleOrNull("hype_score"),
                sentimentLabel = json.stringOrNull("sentiment_label"),
                sentimentScore = json.doubleOrNull("sentiment_score"),
                keyHighlights = json.stringList("key_highlights"),
            )

        public fun listFromJson(json: JSONObject?, key: String): List<Analysis> {
            // A null json, a missing key, or a key that holds a non-array all produce an empty
            // list.
            val array = json?.optJSONArray(key) ?: return emptyList()
            return buildList {
                for (i in 0 until array.length()) {
                    // optJSONObject gives null for entries that are not objects, and fromJson
                    // passes that null through, so [{...}, 5, {...}] yields two items.
                    fromJson(array.optJSONObject(i))?.let { add(it) }
                }
            }
        }
    }
}
