/*
 * Parses UserSettings from JSON, handing each nested section object to that section type's own
 * fromJson.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class UserSettings(
    val alerts: AlertSettings? = null,
    val appearance: AppearanceSettings? = null,
    val feed: FeedSettings? = null,
    val account: Boolean = false,
) {
    companion object {
        fun fromJson(o: JSONObject?): UserSettings? = o?.let {
            UserSettings(
                alerts = AlertSettings.fromJson(it.optJSONObject("alerts")),
                appearance = AppearanceSettings.fromJson(it.optJSONObject("appearance")),
                feed = FeedSettings.fromJson(it.optJSONObject("feed")),
                account = it.optBoolean("account", false),
            )
        }

        /**
         * Elements that are not JSON objects are dropped, and a missing array gives an empty list.
         */
        fun listFromJson(o: JSONObject?, key: String): List<UserSettings> =
            o?.optJSONArray(key)?.let { arr ->
                (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it)) }
            } ?: emptyList()
    }
}
