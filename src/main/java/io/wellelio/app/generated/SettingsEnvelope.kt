/*
 * Groups the alerts, appearance and feed settings sections and an account flag into one value
 * parsed from JSON. Each section is handed to its own parser.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class SettingsEnvelope(
    val alerts: AlertSettings? = null,
    val appearance: AppearanceSettings? = null,
    val feed: FeedSettings? = null,
    val account: Boolean = false,
) {
    companion object {
        /**
         * A missing or non-object section reaches its parser as null. A missing account key reads
         * as false.
         */
        fun fromJson(o: JSONObject?): SettingsEnvelope? = o?.let {
            SettingsEnvelope(
                AlertSettings.fromJson(it.optJSONObject("alerts")),
                AppearanceSettings.fromJson(it.optJSONObject("appearance")),
                FeedSettings.fromJson(it.optJSONObject("feed")),
                it.optBoolean("account", false),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<SettingsEnvelope> =
            o?.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) } } ?: emptyList()
    }
}
