/*
 * Names six sections, each with a display label matching its name.
 */
package io.wellelio.app.ui

enum class TvSection(val label: String) { Wire("Wire"), Topics("Topics"), Saved("Saved"), Brief("Brief"), Ask("Ask"), Settings("Settings") }
