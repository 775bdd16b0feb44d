/*
 * Parses User values from org.json objects, and listFromJson reuses fromJson for each array
 * element.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class User(
    val id: Int? = null,
    val email: String? = null,
    val name: String? = null,
    val picture: String? = null,
) {
    companion object {
        /**
         * A null object yields null rather than an empty User.
         */
        fun fromJson(o: JSONObject?): User? = o?.let {
            User(
                id = it.intOrNull("id"),
                email = it.stringOrNull("email"),
                name = it.stringOrNull("name"),
                picture = it.stringOrNull("picture"),
            )
        }

        /**
         * A missing key or null object gives an empty list, and elements that are not JSON objects
         * are skipped.
         */
        fun listFromJson(o: JSONObject?, key: String): List<User> =
            o?.optJSONArray(key)?.let { arr ->
                (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it)) }
            } ?: emptyList()
    }
}
