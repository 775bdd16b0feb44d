package io.wellelio.app.generated

import org.json.JSONObject

/**
 * A single installable APK. `file` is the asset filename, `url` its download link,
 * `sizeBytes`/`sha256` the artifact's byte length and SHA-256 digest, and
 * `version`/`builtAt`/`channel` identify the build. `file` and `url` default to
 * empty and `sizeBytes` to 0; the other fields are null when omitted.
 */
data class ReleaseApk(
    val file: String = "",
    val url: String = "",
    val sizeBytes: Int = 0,
    val sha256: String? = null,
    val version: String? = null,
    val builtAt: Int? = null,
    val channel: String? = null,
) {
    companion object {
        fun fromJson(o: JSONObject?): ReleaseApk? = o?.let {
            // Unlike the nullable fields, an absent file, url or size_bytes falls back to its
            // default, so an empty string or 0 cannot be told apart from an omitted value.
            ReleaseApk(
                file = it.optString("file", ""),
                url = it.optString("url", ""),
                sizeBytes = it.optInt("size_bytes", 0),
                sha256 = it.stringOrNull("sha256"),
                version = it.stringOrNull("version"),
                builtAt = it.intOrNull("built_at"),
                channel = it.stringOrNull("channel"),
            )
        }

        /**
         * Array entries that are not JSON objects are dropped; an absent key gives an empty list.
         */
        fun listFromJson(o: JSONObject?, key: String): List<ReleaseApk> =
            o?.optJSONArray(key)?.let { a ->
                (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) }
            } ?: emptyList()
    }
}
