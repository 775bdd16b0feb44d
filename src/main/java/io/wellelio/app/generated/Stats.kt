/*
 * Parses a counters object: seven integers read from snake_case keys, each falling back to 0 when
 * absent or not numeric, plus a top_makers array handed to Maker.listFromJson, which yields an
 * empty list if that array is missing.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class Stats(
    val total: Int = 0,
    val hardware: Int = 0,
    val software: Int = 0,
    val thisWeek: Int = 0,
    val moving: Int = 0,
    val analyzed: Int = 0,
    val pending: Int = 0,
    val topMakers: List<Maker> = emptyList(),
) {
    companion object {
        fun fromJson(o: JSONObject?): Stats? {
            if (o == null) return null
            return Stats(
                total = o.optInt("total", 0),
                hardware = o.optInt("hardware", 0),
                software = o.optInt("software", 0),
                thisWeek = o.optInt("this_week", 0),
                moving = o.optInt("moving", 0),
                analyzed = o.optInt("analyzed", 0),
                pending = o.optInt("pending", 0),
                topMakers = Maker.listFromJson(o, "top_makers"),
            )
        }

        /**
         * Array elements that are not objects give null from optJSONObject and are dropped, so the
         * list can be shorter than the array.
         */
        fun listFromJson(o: JSONObject?, key: String): List<Stats> {
            val a = o?.optJSONArray(key) ?: return emptyList()
            return buildList { for (i in 0 until a.length()) fromJson(a.optJSONObject(i))?.let { add(it) } }
        }
    }
}
