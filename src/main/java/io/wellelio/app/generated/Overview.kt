/*
 * Builds an Overview from one JSON object by handing each nested object or array to its own type's
 * parser. A missing or wrongly typed section leaves only that field null or empty; it does not
 * fail the whole parse. JSON keys are snake_case here, as in tag_counts.
 */
package io.wellelio.app.generated

import org.json.JSONObject

data class Overview(
    val hero: Thread? = null,
    val hot: List<Thread> = emptyList(),
    val threads: List<Thread> = emptyList(),
    val stats: Stats? = null,
    val scope: String? = null,
    val favorites: List<String> = emptyList(),
    val follows: List<String> = emptyList(),
    val tagCounts: List<TagCount> = emptyList(),
    val publishers: List<Maker> = emptyList(),
    val poll: PollState? = null,
    val config: AppConfig? = null,
) {
    companion object {
        /**
         * A null object gives null, not an all-default Overview, so callers can tell no data apart
         * from empty data.
         */
        fun fromJson(o: JSONObject?): Overview? {
            if (o == null) return null
            return Overview(
                hero = Thread.fromJson(o.optJSONObject("hero")),
                hot = Thread.listFromJson(o, "hot"),
                threads = Thread.listFromJson(o, "threads"),
                stats = Stats.fromJson(o.optJSONObject("stats")),
                scope = stringOrNull(o, "scope"),
                favorites = stringList(o, "favorites"),
                follows = stringList(o, "follows"),
                tagCounts = TagCount.listFromJson(o, "tag_counts"),
                publishers = Maker.listFromJson(o, "publishers"),
                poll = PollState.fromJson(o.optJSONObject("poll")),
                config = AppConfig.fromJson(o.optJSONObject("config")),
            )
        }

        /**
         * Reads an array of overviews under key. A non-object entry such as 5 in [{…}, 5] yields
         * null and is skipped, which leaves one Overview.
         */
        fun listFromJson(o: JSONObject?, key: String): List<Overview> {
            if (o == null) return emptyList()
            val a = o.optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<Overview>()
            for (i in 0 until a.length()) { fromJson(a.optJSONObject(i))?.let { out.add(it) } }
            return out
        }
    }
}
