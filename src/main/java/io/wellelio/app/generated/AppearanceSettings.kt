package io.wellelio.app.generated

import org.json.JSONObject

// GENERATED — do not edit.

data class AppearanceSettings(
    val theme: String = "amber",
    val density: String = "comfy",
    val ambient: Boolean = true,
    val reducedMotion: Boolean = false,
) {
    companion object {
        fun fromJson(o: JSONObject?): AppearanceSettings? = o?.let {
            AppearanceSettings(
                theme = it.optString("theme", "amber"),
                density = it.optString("density", "comfy"),
                ambient = it.optBoolean("ambient", true),
                reducedMotion = it.optBoolean("reducedMotion", false),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<AppearanceSettings> =
            o?.optJSONArray(key)?.let { a ->
                (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) }
            } ?: emptyList()
    }
}
