package io.wellelio.app.generated

/** The fixed vocabulary of community-quote tag badges. */
enum class QuoteBadge(val raw: String) {
    PRAISE("praise"),
    SKEPTICAL("skeptical"),
    COMPARISON("comparison"),
    CONCERN("concern"),
    BUYER("buyer");

    /** The raw value with its first character upper-cased. */
    val label: String
        get() = raw.replaceFirstChar { it.uppercase() }

    /**
     * Matching lower-cases the input, so "Praise" parses as PRAISE; a null input matches no entry.
     */
    companion object {
        /** The badge for a raw value, or null when the value is absent or off-vocabulary. */
        fun parse(raw: String?): QuoteBadge? = entries.firstOrNull { it.raw == raw?.lowercase() }
    }
}
