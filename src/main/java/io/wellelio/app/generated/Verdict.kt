package io.wellelio.app.generated

/**
 * Maps each raw verdict string to a display label and a tone.
 */
enum class Verdict(val raw: String, val label: String, val tone: Tone) {
    GAME_CHANGER("game-changer", "Game changer", Tone.GREEN),
    STRONG("strong", "Strong", Tone.GREEN),
    INTERESTING("interesting", "Interesting", Tone.AMBER),
    NICHE("niche", "Niche", Tone.BLUE),
    ME_TOO("me-too", "Me-too", Tone.RED),
    SKIP("skip", "Skip", Tone.RED);

    companion object {
        /**
         * Only the input is lowercased, so "ME-TOO" matches ME_TOO, while null or unknown strings
         * give null.
         */
        fun parse(raw: String?): Verdict? =
            entries.firstOrNull { it.raw == raw?.lowercase() }
    }
}
