package io.wellelio.app.generated

import org.json.JSONObject

// GENERATED — do not edit.

data class AppConfig(
    val defaultFilter: String? = null,
    val pollIntervalMinutes: Int? = null,
    val model: String? = null,
    val title: String? = null,
    val googleEnabled: Boolean = false,
    val authEnabled: Boolean = true,
    val archiveEnabled: Boolean = false,
) {
    companion object {
        fun fromJson(o: JSONObject?): AppConfig? = o?.let {
            AppConfig(
                defaultFilter = it.stringOrNull("default_filter"),
                pollIntervalMinutes = it.intOrNull("poll_interval_minutes"),
                model = it.stringOrNull("model"),
                title = it.stringOrNull("title"),
                googleEnabled = it.optBoolean("google_enabled", false),
                authEnabled = it.optBoolean("auth_enabled", true),
                archiveEnabled = it.optBoolean("archive_enabled", false),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<AppConfig> =
            o?.optJSONArray(key)?.let { a ->
                (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) }
            } ?: emptyList()
    }
}
