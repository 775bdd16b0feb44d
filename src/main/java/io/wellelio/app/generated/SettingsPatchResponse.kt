/*
 * Parses a JSON object into an ok flag, an optional scope string and nested UserSettings, while
 * listFromJson walks a named array and keeps only elements that parse into objects.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class SettingsPatchResponse(
    val ok: Boolean = true,
    val scope: String? = null,
    val settings: UserSettings? = null,
) {
    companion object {
        fun fromJson(o: JSONObject?): SettingsPatchResponse? {
            if (o == null) return null
            return SettingsPatchResponse(
                ok = o.optBoolean("ok", true),
                scope = o.stringOrNull("scope"),
                settings = UserSettings.fromJson(o.optJSONObject("settings")),
            )
        }

        fun listFromJson(o: JSONObject?, key: String): List<SettingsPatchResponse> {
            val a = o?.optJSONArray(key) ?: return emptyList()
            return buildList { for (i in 0 until a.length()) fromJson(a.optJSONObject(i))?.let { add(it) } }
        }
    }
}
