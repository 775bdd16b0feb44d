/*
 * Collects app-wide constants: opaque color values as Longs, spacing, corner radius and motion
 * numbers, the app name strings, selectable accent color pairs and two base URLs.
 */
package io.wellelio.app.generated

@Suppress("unused")
object Tokens {
    object Hex {
        /**
         * Each color is a Long in 0xAARRGGBB form with alpha FF, so all are fully opaque.
         */
        const val BG = 0xFF0C0C0F
        const val BG2 = 0xFF121217
        const val PANEL = 0xFF17171D
        const val PANEL2 = 0xFF1D1D25
        const val LINE = 0xFF26262F
        const val LINE2 = 0xFF34343F
        const val INK = 0xFFEDEAE2
        const val INKDIM = 0xFFA5A196
        const val INKFAINT = 0xFF6D6A62

        const val AMBER = 0xFFFFB454
        const val AMBERDEEP = 0xFFE8913A

        const val GREEN = 0xFF7AD2A5
        const val RED = 0xFFE5715F
        const val BLUE = 0xFF7FB4E0
    }

    object Space {
        const val XS = 4
        const val SM = 8
        const val MD = 14
        const val LG = 22
        const val XL = 34
        const val XXL = 56
    }

    object Radius {
        const val SM = 12
        const val MD = 16
        const val LG = 22
        const val XL = 30
        const val PILL = 999
        const val XS = 8
    }

    object Motion {
        const val FAST = 120
        const val NORMAL = 220
        const val SLOW = 480
        const val SPRING = 0.62f
    }

    const val APP_NAME = "Gear Wire"
    const val TAGLINE = "New product alert radar"
    const val VERSION = "1.0.0"

    /** Accent color pair; [Companion.parse] falls back to AMBER for unknown names. */
    enum class Accent(val accent: Long, val accentDeep: Long) {
        /**
         * AMBER reuses the Hex palette, while the other three pairs are written inline, the accent
         * first and its deeper shade second.
         */
        AMBER(Hex.AMBER, Hex.AMBERDEEP),
        VIOLET(0xFFB79BFF, 0xFF8B6BFF),
        CYAN(0xFF6FE7F7, 0xFF22D3EE),
        ROSE(0xFFFFAAB6, 0xFFFB7185);

        /**
         * Turns the constant name into title case, for example VIOLET becomes Violet.
         */
        val label: String get() = name.lowercase().replaceFirstChar { it.uppercase() }

        companion object {
            /**
             * The name comparison ignores case, so "cyan" gives CYAN, and a null raw never equals
             * any name, so it falls through to the default like an unknown name.
             */
            fun parse(raw: String?): Accent =
                entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: AMBER
        }
    }

    const val DEFAULT_BASE_URL = "https://radar.example"

    /** Host loopback address as seen from the Android emulator. */
    const val LOCAL_BASE_URL = "http://10.0.2.2:8412"
}
