/*
 * Turns a release manifest JSON object into an immutable value. It reads snake_case keys such as
 * updated_at and download_page, and hands the nested platforms array and apk object to their own
 * parsers.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class ReleaseManifest(
    val app: String? = null,
    val version: String? = null,
    val updatedAt: Int? = null,
    val platforms: List<ReleasePlatform> = emptyList(),
    val apk: ReleaseApk? = null,
    val changelog: List<String> = emptyList(),
    val downloadPage: String? = null,
) {
    companion object {
        /**
         * A null object yields null. When apk is missing or not an object, optJSONObject passes
         * null to ReleaseApk.fromJson.
         */
        fun fromJson(o: JSONObject?): ReleaseManifest? = o?.let {
            ReleaseManifest(
                stringOrNull(it, "app"),
                stringOrNull(it, "version"),
                intOrNull(it, "updated_at"),
                ReleasePlatform.listFromJson(it, "platforms"),
                ReleaseApk.fromJson(it.optJSONObject("apk")),
                stringList(it, "changelog"),
                stringOrNull(it, "download_page"),
            )
        }
        fun listFromJson(o: JSONObject?, key: String): List<ReleaseManifest> =
            o?.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) } } ?: emptyList()
    }
}
