/*
 * Turns one digest pick JSON object into a DigestPick, or the array under a given key into a list
 * of them. thread_id defaults to an empty string, and each other field is null when its key is
 * absent or JSON null.
 */
package io.wellelio.app.generated

import org.json.JSONObject

// ====== DigestPick ======
data class DigestPick(
    val threadId: String = "",
    val headline: String? = null,
    val why: String? = null,
    val brand: String? = null,
    val verdict: String? = null,
    val imageUrl: String? = null,
    val title: String? = null,
) {
    companion object {
        fun fromJson(o: JSONObject?): DigestPick? {
            if (o == null) return null
            return DigestPick(
                threadId = o.optString("thread_id", ""),
                headline = o.stringOrNull("headline"),
                why = o.stringOrNull("why"),
                brand = o.stringOrNull("brand"),
                verdict = o.stringOrNull("verdict"),
                imageUrl = o.stringOrNull("image_url"),
                title = o.stringOrNull("title"),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<DigestPick> {
            val arr = o?.optJSONArray(key) ?: return emptyList()
            // Entries that are not objects are skipped, so an array of pickA, 5 and pickB yields
            // two picks.
            return (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it)) }
        }
    }
}
