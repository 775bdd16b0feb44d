/*
 * Turns a JSON object with snake_case keys into alert and digest preferences; each missing boolean
 * takes the same default as the constructor.
 */
package io.wellelio.app.generated

import org.json.JSONObject

/** Alert + digest preferences. */
data class AlertSettings(val newAlerts: Boolean = true, val replyAlerts: Boolean = true, val quality: String? = null, val freeOnly: Boolean = false, val quietHours: Boolean = false, val quietStart: String? = null, val quietEnd: String? = null, val digestPush: Boolean = false) {
    companion object {
        fun fromJson(o: JSONObject?): AlertSettings? = if (o == null) null else AlertSettings(newAlerts = o.optBoolean("new_alerts", true), replyAlerts = o.optBoolean("reply_alerts", true), quality = stringOrNull(o, "quality"), freeOnly = o.optBoolean("free_only", false), quietHours = o.optBoolean("quiet_hours", false), quietStart = stringOrNull(o, "quiet_start"), quietEnd = stringOrNull(o, "quiet_end"), digestPush = o.optBoolean("digest_push", false))
        /**
         * A null object, absent key or non-array value yields an empty list, and entries that are
         * not JSON objects are dropped rather than failing.
         */
        fun listFromJson(o: JSONObject?, key: String): List<AlertSettings> = o?.optJSONArray(key)?.let { a -> buildList { for (i in 0 until a.length()) { fromJson(a.optJSONObject(i))?.let { add(it) } } } } ?: emptyList()
    }
}
