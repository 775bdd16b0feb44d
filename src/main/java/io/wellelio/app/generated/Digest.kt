package io.wellelio.app.generated

import org.json.JSONObject

// GENERATED — do not edit.

data class Digest(
    val status: String? = null,
    val intro: String? = null,
    val trend: String? = null,
    val generatedAt: Int? = null,
    val weekStart: Int? = null,
    val stale: Boolean = false,
    val picks: List<DigestPick> = emptyList(),
) {
    companion object {
        fun fromJson(o: JSONObject?): Digest? = o?.let {
            Digest(
                status = it.stringOrNull("status"),
                intro = it.stringOrNull("intro"),
                trend = it.stringOrNull("trend"),
                generatedAt = it.intOrNull("generated_at"),
                weekStart = it.intOrNull("week_start"),
                stale = it.optBoolean("stale", false),
                picks = DigestPick.listFromJson(it, "picks"),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<Digest> =
            o?.optJSONArray(key)?.let { a ->
                (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) }
            } ?: emptyList()
    }
}
