package io.wellelio.app.generated

import org.json.JSONArray
import org.json.JSONObject

// ── shared parsing helpers ───────────────────────────────────
internal fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

internal fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

/**
 * An empty string counts as absent, since optDouble would turn it into NaN.
 */
internal fun JSONObject.doubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key) && optString(key).isNotEmpty()) optDouble(key) else null

/**
 * Empty entries are dropped, so the result can be shorter than the array.
 */
internal fun JSONObject.stringList(key: String): List<String> {
    val arr = optJSONArray(key) ?: return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotEmpty) }
}

/** Parse a TagCount array whose entries are [tag, count] pairs,
 *  TagCount objects, or plain tag strings (count 0). */
internal fun tagCountsFrom(arr: JSONArray?): List<TagCount> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull {
        // Arrays shorter than two and any other element type are skipped; ["a", 5] gives
        // TagCount("a", 5).
        when (val el = arr.opt(it)) {
            is JSONArray -> if (el.length() >= 2) TagCount(el.optString(0), el.optInt(1)) else null
            is JSONObject -> TagCount.fromJson(el)
            is String -> TagCount(el, 0)
            else -> null
        }
    }
}

// Plain forms of the helpers above, for the models that call them as stringOrNull(o, key); the JVM
// names differ so they don't clash with the extensions.
@JvmName("stringOrNullOf")
internal fun stringOrNull(o: JSONObject, key: String): String? = o.stringOrNull(key)

@JvmName("intOrNullOf")
internal fun intOrNull(o: JSONObject, key: String): Int? = o.intOrNull(key)

@JvmName("stringListOf")
internal fun stringList(o: JSONObject, key: String): List<String> = o.stringList(key)
