/*
 * Immutable settings value with defaults for appearance, motion, live refresh and the feed query;
 * copy replaces only the named fields.
 */
package io.wellelio.app.data

import io.wellelio.app.generated.Tokens

data class GwSettings(
    val accent: Tokens.Accent = Tokens.Accent.AMBER,
    val compact: Boolean = false,
    val ambient: Boolean = true,
    val reducedMotion: Boolean = false,
    val liveRefresh: Boolean = true,
    // Feed query: category and sort.
    val feedCategory: String = "software",
    val feedSort: String = "latest",
)
