/*
 * Builds the main feed screen from a shared AppState. The screen stacks a status row with a
 * refresh button, an optional hero story, a horizontal strip of hot threads, stats, topic and
 * publisher chips, an optional mood bar, and the sortable, filterable thread list. WireScreen
 * reads everything it shows from AppState and writes back only through its methods: refresh,
 * setFeedDefaults and toggleFavorite. Loading runs in two coroutines: one refresh when the screen
 * enters composition, and an optional repeating poll tied to the liveRefresh setting. The card
 * composables below each render one Thread and report taps through onOpen with that thread's id.
 */
package io.wellelio.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Tone
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import io.wellelio.app.generated.Thread
import androidx.compose.material.icons.filled.Star as FilledStar
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.Icon
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults

/**
 * Lays the screen out as a Box so the toast and error banners float over the scrolling LazyColumn
 * instead of scrolling with it.
 */
@Composable
fun WireScreen(
    state: AppState,
    accent: Color,
    wide: Boolean,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bumped on every auto refresh.
    var tick by remember { mutableStateOf(0) }
    // Live-refresh poll — cancelable coroutine, honors the liveRefresh setting.
    LaunchedEffect(state.settings.liveRefresh) {
        // The effect is keyed on liveRefresh, so flipping the setting cancels any running loop and
        // starts the effect again; when the setting is now off, this return leaves no poll
        // running.
        if (!state.settings.liveRefresh) return@LaunchedEffect
        // The first poll waits a full interval of 150_000 ms (2.5 minutes) because the first-load
        // effect already fetches on entry. After that the loop refreshes quietly every 2.5 minutes
        // until the effect is cancelled.
        delay(150_000)
        while (true) {
            // while(true) never ends by itself; the loop stops only when the effect is cancelled,
            // which the cancellable delay calls honour, on leaving composition or on a liveRefresh
            // change.
            state.refresh(quiet = true)
            tick++
            delay(150_000)
        }
    }
    // First load.
    LaunchedEffect(Unit) { state.refresh(quiet = state.overview != null) }

    Box(modifier.fillMaxSize()) {
        // The 110.dp bottom padding lets the last feed rows scroll clear of the toast, drawn 24.dp
        // up, and the error banner, drawn 72.dp up.
        LazyColumn(
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── status row ──
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The screen counts as offline only when there is an error and an earlier
                    // overview to fall back on. With an error but no overview, live stays true and
                    // the failure appears in the feed's empty state instead; for example, error
                    // set and overview null gives live = true.
                    val live = state.error == null || state.overview == null
                    Eyebrow(
                        when {
                            // The when checks offline before refreshing, so an offline refresh
                            // still reads "Offline — cached". The tone is green only when live and
                            // not refreshing; it is amber otherwise, including offline.
                            !live -> "Offline — cached"
                            state.refreshing -> "Scanning"
                            else -> "Radar live"
                        },
                        tone = if (live && !state.refreshing) Tone.GREEN else Tone.AMBER,
                    )
                    // A weight(1f) spacer takes the leftover width, pushing the button to the
                    // row's end.
                    Spacer(Modifier.weight(1f))
                    // A manual tap calls refresh() with its default arguments, unlike the poll's
                    // quiet = true. The label switches to Scanning while state.refreshing is true.
                    GwButton(
                        if (state.refreshing) "Scanning" else "Refresh",
                        Icons.Default.Refresh,
                        onClick = { state.refresh() },
                        accent = accent,
                    )
                }
            }

            // ── hero ──
            state.hero?.let { h -> item { HeroCard(h, state, accent, onOpen) } }

            // ── on the wire (hot cards) ──
            if (state.hot.isNotEmpty()) {
                // The whole hot strip is a single LazyColumn item that holds a nested LazyRow, so
                // it scrolls sideways independently of the vertical list.
                item {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Eyebrow("On the wire")
                            Spacer(Modifier.width(8.dp))
                            Text("moving right now", color = gwInkFaint, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(10.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(end = 4.dp)) {
                            // Cards are keyed by threadId so each card keeps its state when the
                            // list reorders. Lazy layouts require unique keys, so state.hot must
                            // not hold the same thread twice.
                            items(state.hot, key = { it.threadId }) { HotCard(it, state, accent, onOpen) }
                        }
                    }
                }
            }

            // ── stats ──
            item { StatStrip(state.stats, accent) }

            // ── tags + publishers ──
            if (state.tags.isNotEmpty() || state.publishers.isNotEmpty()) {
                // This block shows when either list has entries, so one of the two rows may render
                // empty.
                item {
                    Column {
                        Eyebrow("Topics", Tone.BLUE)
                        Spacer(Modifier.height(8.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Topics are capped at 16 chips and publishers at 12. Within each
                            // list, tag and slug serve as keys and must be unique.
                            items(state.tags.take(16), key = { it.tag }) { TagItem(it, state, accent) }
                        }
                        Spacer(Modifier.height(6.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(state.publishers.take(12), key = { it.slug }) { PublisherItem(it, state, accent) }
                        }
                    }
                }
            }

            // ── mood ──
            state.mood?.let { m -> item { MoodBar(m, moodLabel(m), accent) } }

            // ── feed ──
            item {
                Row(verticalAlignment = Alignment.Bottom) {
                    SectionHeader(
                        eyebrow = "The wire",
                        note = "${state.threads.size} alerts",
                    )
                    Spacer(Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // A sort change passes the current feedFilter back unchanged, so only the sort
                    // part of the feed defaults moves.
                    SortPill(
                        options = listOf("latest", "buzz", "score"),
                        value = state.feedSort,
                        accent = accent,
                        onChange = { state.setFeedDefaults(state.feedFilter, it) },
                    )
                }
            }
            item { FilterBar(state, accent) }
            // Branch order matters. Loading is checked first, so three skeleton rows hide any
            // error while a fetch runs. The error panel appears only when nothing was ever loaded
            // (overview null). Any other empty list reads as a filter with no matches.
            if (state.threads.isEmpty()) {
                if (state.loading) {
                    items(3) { ThreadSkeleton() }
                } else if (state.error != null && state.overview == null) {
                    item {
                        // The error text shows the message with the API base URL on a second line,
                        // and retry calls the same refresh() as the status-row button.
                        EmptyState(
                            "Can't reach the desk",
                            "${state.error}\n${state.api.baseUrl}",
                            accent,
                            actionLabel = "Try again",
                            onAction = { state.refresh() },
                        )
                    }
                } else {
                    item { EmptyState("The wire is quiet", "No alerts match this filter. Try Everything, or refresh.", accent) }
                }
            } else {
                // Keyed by threadId like the hot strip, so the same uniqueness rule applies to
                // state.threads.
                items(state.threads, key = { it.threadId }) { FeedCard(it, state, accent, onOpen) }
            }
        }

        // ── toast ──
        state.toast?.let { (msg, tone) -> Toast(msg, tone, Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)) }
        // The error banner sits 72.dp up so it stacks above a toast at 24.dp rather than covering
        // it. Both can show at once, and the toast pair is destructured into message and tone.
        state.error?.let { e ->
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp)) { Toast(e, Tone.RED) }
        }
    }
}

// Featured story card: image, verdict, score dial, meters, rationale and actions for one thread.
@Composable
fun HeroCard(thread: Thread, state: AppState, accent: Color, onOpen: (String) -> Unit) {
    // verdict may be null. tone comes from toneFor with accent as input and is reused for the
    // badge dot, brand, dial, meters, rationale bar and buttons, so the card keeps one colour.
    val verdict = verdictOf(thread)
    val tone = toneFor(thread, accent)
    // Tapping anywhere on the card opens the thread, as does the "Open the brief" button further
    // down.
    Column(Modifier.fillMaxWidth().glass(corner = 22.dp).clickable { onOpen(thread.threadId) }) {
        Box(contentAlignment = Alignment.TopStart) {
            RemoteImage(thread.imageUrl, state.api, Modifier.fillMaxWidth().height(206.dp))
            // Fades the image into the panel colour towards the bottom.
            Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, gwPanel.copy(alpha = 0.35f), gwPanel.copy(alpha = 0.97f)))))
            // A translucent black pill pinned to the image's top-left carries the fixed TOP STORY
            // label.
            Row(
                Modifier.align(Alignment.TopStart).padding(12.dp).clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(5.dp).clip(CircleShape).background(tone))
                Spacer(Modifier.width(6.dp))
                Text("TOP STORY · PICKED BY THE DESK", color = gwInk, letterSpacing = 1.1.sp, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
            }
            Row(Modifier.align(Alignment.BottomStart).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                if (verdict != null) VerdictPill(verdict)
                // The +N chip appears only when repliesDelta is positive; a zero or negative delta
                // shows nothing.
                if (thread.repliesDelta > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text("+${thread.repliesDelta}", color = gwGreen, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.clip(CircleShape).background(gwGreen.copy(alpha = 0.14f)).padding(horizontal = 7.dp, vertical = 4.dp))
                }
            }
        }
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text((thread.brand ?: "Unknown maker").uppercase(), color = tone, letterSpacing = 1.sp, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
                Text("  ·  ", color = gwInkFaint, style = MaterialTheme.typography.labelMedium)
                // The subtitle falls back from product to category to the literal "alert" when
                // both are null.
                Text(thread.product ?: thread.category ?: "alert", color = gwInkFaint, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.weight(1f))
                Text(relativeTime(thread.publishedAt), color = gwInkFaint, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(8.dp))
            Text(thread.title, color = gwInk, maxLines = 4, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.displayMedium)
            thread.analysis?.summary?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = gwInkDim, maxLines = 4, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dial gets scoreFraction(thread.score) as its value. Its caption is the
                // verdict label in lower case, or "score" when there is no verdict.
                ScoreDial(scoreFraction(thread.score), tone, 92.dp, verdict?.label?.lowercase() ?: "score")
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                    val analysis = thread.analysis
                    // Without analysis, a placeholder line replaces all three meters. With
                    // analysis, each missing score draws as 0.0 rather than hiding its row, and
                    // hype always uses red instead of the card tone.
                    if (analysis == null) Text("Awaiting the desk's analysis…", color = gwInkFaint, style = MaterialTheme.typography.bodySmall)
                    else {
                        MeterRow("novelty", analysis.noveltyScore ?: 0.0, tone)
                        MeterRow("useful", analysis.usefulnessScore ?: 0.0, tone)
                        MeterRow("hype", analysis.hypeScore ?: 0.0, gwRed)
                    }
                }
            }
            // The rationale prefers heroRationale and falls back to the analysis critique. With
            // neither, the quote block and its spacer are skipped.
            val rationale = thread.heroRationale ?: thread.analysis?.critique
            if (rationale != null) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Box(Modifier.width(2.dp).height(46.dp).background(tone))
                    Spacer(Modifier.width(9.dp))
                    Text(rationale, color = gwInkDim, maxLines = 4, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Serif))
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                GwButton("Open the brief", primary = true, accent = tone) { onOpen(thread.threadId) }
                Spacer(Modifier.weight(1f))
                // The star's fill comes from state.isFavorite, and tapping it calls toggleFavorite
                // with the same thread id.
                val fav = state.isFavorite(thread.threadId)
                StarButton(fav, tone) { state.toggleFavorite(thread.threadId) }
            }
        }
    }
}

// One thread card: a glass panel with the thread's image, verdict pill, brand, title and reply metadata.
@Composable
private fun HotCard(thread: Thread, state: AppState, accent: Color, onOpen: (String) -> Unit) {
    val tone = toneFor(thread, accent)
    // The fixed 240.dp width gives every card in the horizontal strip the same footprint.
    Column(
        Modifier.width(240.dp).glass(16.dp).clickable { onOpen(thread.threadId) }
    ) {
        Box {
            RemoteImage(thread.imageUrl, state.api, Modifier.fillMaxWidth().height(116.dp))
            verdictOf(thread)?.let {
                Box(Modifier.align(Alignment.BottomStart).padding(8.dp)) { VerdictPill(it, true) }
            }
        }
        Column(Modifier.padding(11.dp)) {
            Text(
                (thread.brand ?: "wire").uppercase(),
                color = tone,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.height(4.dp))
            // The title box is fixed at 56.dp, so cards whose titles wrap to different line counts
            // keep their footers level.
            Text(
                thread.title,
                color = gwInk,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.height(56.dp),
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 14.sp, fontFamily = FontFamily.Serif),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${thread.replyCount} replies", color = gwInkFaint, style = MaterialTheme.typography.labelSmall)
                if (thread.repliesDelta > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text("+${thread.repliesDelta}", color = gwGreen, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.weight(1f))
                // Shows the time since last activity, falling back to the publish time when
                // lastActivityAt is null.
                Text(
                    relativeTime(thread.lastActivityAt ?: thread.publishedAt),
                    color = gwInkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// Draws one thread row with its image, brand, title, teaser, verdict, reply count and favorite toggle.
@Composable
fun FeedCard(thread: Thread, state: AppState, accent: Color, onOpen: (String) -> Unit, modifier: Modifier = Modifier) {
    val tone = toneFor(thread, accent)
    // remember keeps one click lambda per onOpen and thread pair, so recompositions with the same
    // inputs reuse it instead of creating a new one.
    val open = remember(onOpen, thread) { { onOpen(thread.threadId) } }
    Row(
        modifier = modifier.fillMaxWidth().glass(16.dp).clickable(onClick = open).padding(11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RemoteImage(thread.imageUrl, state.api, modifier = Modifier.size(84.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    (thread.brand ?: "wire").uppercase(),
                    color = tone, letterSpacing = 0.9.sp,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Archived threads get an extra ARCHIVE tag beside the brand.
                if (thread.archived) {
                    Spacer(Modifier.width(6.dp))
                    Text("ARCHIVE", color = gwBlue, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.weight(1f))
                Text(relativeTime(thread.publishedAt), color = gwInkFaint, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                thread.title, color = gwInk,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.5.sp, fontFamily = FontFamily.Serif),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            (thread.teaser ?: thread.analysis?.summary)?.takeIf { it.isNotBlank() }?.let {
                // Reached only when the teaser, or failing that the analysis summary, is non-null
                // and not blank; otherwise the line and its spacer are skipped.
                Spacer(Modifier.height(4.dp))
                Text(it, color = gwInkFaint, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                verdictOf(thread)?.let {
                    VerdictPill(it, dot = true)
                    Spacer(Modifier.width(6.dp))
                }
                // Unlike HotCard, the total reply count is shown as a bare number.
                Text(thread.replyCount.toString(), color = gwInkFaint, style = MaterialTheme.typography.labelSmall)
                if (thread.repliesDelta > 0) {
                    Spacer(Modifier.width(5.dp))
                    Text("+${thread.repliesDelta}", color = gwGreen, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.weight(1f))
                // The toggle lambda is remembered per state and thread, like open. Both the icon's
                // fill and its tint read isFavorite, so they always change together.
                val fav = remember(state, thread) { { state.toggleFavorite(thread.threadId) } }
                Icon(
                    if (state.isFavorite(thread.threadId)) Icons.Filled.FilledStar else Icons.Outlined.OutlinedStar,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp).clickable(onClick = fav),
                    tint = if (state.isFavorite(thread.threadId)) tone else gwInkFaint,
                )
            }
        }
    }
}

/**
 * Shows a centered message with a "Try again" button that calls onRetry.
 */
@Composable
fun LoadFailed(message: String, accent: Color, onRetry: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = gwInkDim, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        GwButton("Try again", enabled = true, accent = accent, onClick = onRetry)
    }
}

/** A remote image clipped to rounded [corner]s. */
@Composable
fun RoundedImage(url: String?, state: AppState, modifier: Modifier = Modifier, corner: Int = 12) {
    // corner is an Int turned into dp. The clip is appended after the caller's modifier, so a size
    // the caller sets is clipped as well.
    RemoteImage(url, state.api, modifier.clip(RoundedCornerShape(corner.dp)))
}

@Composable
fun ChipRow(items: List<String>, accent: Color, onPick: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Items have no key, so chips are tracked by position; each chip passes its own string to
        // onPick.
        items(items) { reason ->
            AssistChip(
                onClick = { onPick(reason) },
                label = { Text(reason, color = gwInk, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                colors = AssistChipDefaults.assistChipColors(containerColor = accent.copy(alpha = 0.15f)),
                border = BorderStroke(1.dp, accent.copy(alpha = 0.5f)),
            )
        }
    }
}
