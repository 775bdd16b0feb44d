/*
 * Turns a JSON object into a MeResponse, handing the nested "user" object to User.fromJson. A null
 * input gives null. Flags that are missing or not boolean fall back to false for google_enabled
 * and true for auth_enabled.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class MeResponse(
    val user: User? = null,
    val googleEnabled: Boolean = false,
    val authEnabled: Boolean = true,
) {
    companion object {
        fun fromJson(o: JSONObject?): MeResponse? {
            if (o == null) return null
            return MeResponse(
                user = User.fromJson(o.optJSONObject("user")),
                googleEnabled = o.optBoolean("google_enabled", false),
                authEnabled = o.optBoolean("auth_enabled", true),
            )
        }

        /**
         * Elements that are not objects become null through optJSONObject and are dropped, so the
         * list can be shorter than the array.
         */
        fun listFromJson(o: JSONObject?, key: String): List<MeResponse> {
            if (o == null) return emptyList()
            val a = o.optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<MeResponse>()
            for (i in 0 until a.length()) { fromJson(a.optJSONObject(i))?.let { out.add(it) } }
            return out
        }
    }
}
