/*
 * Compose controls for the Wire screen's feed: category, tag and publisher filters, a sort
 * selector, a stats strip and a mood gauge. The filter pieces share one AppState. Each tap first
 * writes feedFilter, activeTag or activePublisher and then calls refresh(), so the refetch reads
 * the new value. That order must be kept. SortPill only reports the chosen option through onChange
 * and leaves the stored value to its caller. moodLabel maps an average sentiment to a word that
 * MoodBar shows next to the signed number and a proportional fill.
 */
package io.wellelio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Maker
import io.wellelio.app.generated.Stats
import io.wellelio.app.generated.TagCount

// ── feed controls of the Wire screen ─────────────────────────────────────────
/** The feed's categories as the server names them, with their labels; Settings offers the same. */
val feedCategories = listOf("software" to "Software", "all" to "Everything")

/** Category (software | all) plus the active tag / publisher, each cleared by a tap; every change refetches. */
@Composable
fun FilterBar(state: AppState, accent: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each pair splits into the server value and its label. A button is selected only while
        // state.feedFilter equals that value.
        feedCategories.forEach { (value, label) ->
            GwButton(label, selected = state.feedFilter == value, accent = accent) { state.feedFilter = value; state.refresh() }
        }
        // The chip exists only while a tag is active, and it is always drawn as selected.
        state.activeTag?.let { GwButton("#$it  ✕", selected = true, accent = accent) { state.activeTag = null; state.refresh() } }
        state.activePublisher?.let { slug ->
            val name = state.publishers.firstOrNull { it.slug == slug }?.display ?: slug
            GwButton("$name  ✕", selected = true, accent = accent) { state.activePublisher = null; state.refresh() }
        }
    }
}

/**
 * A segmented pill with one tappable Text per option. Only an option equal to value is filled with
 * the accent and drawn in gwBg. If two options are equal, both light up.
 */
@Composable
fun SortPill(options: List<String>, value: String, accent: Color, onChange: (String) -> Unit) {
    Row(Modifier.clip(CircleShape).border(1.dp, gwLine, CircleShape)) {
        options.forEach { o ->
            Text(
                o, color = if (o == value) gwBg else gwInkDim,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.clip(CircleShape).background(if (o == value) accent else Color.Transparent)
                    .clickable { onChange(o) }.padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
fun StatStrip(stats: Stats?, accent: Color) {
    // The offline cache holds no stats, so nothing is drawn until a refresh lands.
    if (stats == null) return
    // Each of the four columns takes weight 1f, so they split the width evenly.
    Row(Modifier.fillMaxWidth().glass(16.dp).padding(vertical = 12.dp)) {
        // The order is fixed: total, this week, moving, analyzed, each shown as its number over
        // its label.
        listOf(stats.total to "tracked", stats.thisWeek to "this week", stats.moving to "moving", stats.analyzed to "analyzed").forEach { (n, label) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(n.toString(), color = accent, style = MaterialTheme.typography.headlineSmall)
                Text(label, color = gwInkFaint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** A tag chip that narrows the feed to it, or lifts that filter when it is already on. */
@Composable
fun TagItem(tag: TagCount, state: AppState, accent: Color) {
    // The chip is on only when the single active tag is this chip's tag.
    val on = state.activeTag == tag.tag
    GwButton("#${tag.tag} ${tag.count}", selected = on, accent = accent) {
        // A tap on an inactive chip replaces any other active tag, because only one tag filter is
        // held at a time.
        state.activeTag = if (on) null else tag.tag
        state.refresh()
    }
}

/**
 * The same toggle as TagItem, keyed by the maker's slug. The chip is drawn in gwBlue, and its
 * label falls back to the slug when display is null.
 */
@Composable
fun PublisherItem(maker: Maker, state: AppState, accent: Color) {
    val on = state.activePublisher == maker.slug
    GwButton("${maker.display ?: maker.slug} ${maker.count}", selected = on, accent = gwBlue) {
        state.activePublisher = if (on) null else maker.slug
        state.refresh()
    }
}

// ── mood ─────────────────────────────────────────────────────────────────────
/** Average sentiment (-1..1) in words. */
fun moodLabel(mood: Double): String = when {
    // The bounds are strict at the top and inclusive lower down. 0.35 gives Warm, 0.1 and -0.1
    // give Mixed, -0.35 gives Cool and -0.36 gives Sour. 0.25 gives Warm.
    mood > 0.35 -> "Upbeat"
    mood > 0.1 -> "Warm"
    mood >= -0.1 -> "Mixed"
    mood >= -0.35 -> "Cool"
    else -> "Sour"
}

@Composable
fun MoodBar(mood: Double, label: String, accent: Color) {
    Column(Modifier.fillMaxWidth().glass(16.dp).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("Room mood")
            Spacer(Modifier.weight(1f))
            // %+.2f always prints the sign, so 0.25 shows as "Warm · +0.25".
            Text("$label · %+.2f".format(mood), color = gwInkDim, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(10.dp))
        // -1 sits at the left edge, +1 at the right.
        Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(gwLine)) {
            // (mood + 1) / 2 maps -1..1 to 0..1: -1 gives 0, 0 gives 0.5 and 0.25 gives 0.625. The
            // clamp keeps a 0.02 sliver at -1 and caps out-of-range moods at full width.
            Box(Modifier.fillMaxWidth(((mood + 1) / 2).toFloat().coerceIn(0.02f, 1f)).height(6.dp).clip(CircleShape).background(accent))
        }
    }
}
