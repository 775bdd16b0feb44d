package io.wellelio.app.ui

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
        // Keyed on liveRefresh, so toggling the setting cancels this loop and starts a fresh one.
        // When it is off, nothing polls.
        if (!state.settings.liveRefresh) return@LaunchedEffect
        // Waits one 150-second interval before the first poll, because the separate first-load
        // effect already covers the start.
        delay(150_000)
        while (true) {
            // Polls silently so background refreshes stay quieter than a manual Refresh.
            state.refresh(silent = true)
            tick++
            delay(150_000)
        }
    }
    // First load.
    LaunchedEffect(Unit) { state.refresh(silent = state.overview != null) }

    Box(modifier.fillMaxSize()) {
        LazyColumn(
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── status row ──
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // "Offline" is shown only when a refresh failed but an earlier overview is
                    // still on screen. With no overview, the error goes to the empty state below
                    // instead.
                    val live = state.error == null || state.overview == null
                    Eyebrow(
                        when {
                            !live -> "Offline — cached"
                            state.refreshing -> "Scanning"
                            else -> "Radar live"
                        },
                        tone = if (live && !state.refreshing) Tone.GREEN else Tone.AMBER,
                    )
                    Spacer(Modifier.weight(1f))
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
                item {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Eyebrow("On the wire")
                            Spacer(Modifier.width(8.dp))
                            Text("moving right now", color = GwInkFaint, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(10.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(end = 4.dp)) {
                            // Lazy list keys must be unique, so each threadId may appear only once
                            // in state.hot. The same applies to state.threads below.
                            items(state.hot, key = { it.threadId }) { HotCard(it, state, accent, onOpen) }
                        }
                    }
                }
            }

            // ── stats ──
            item { StatStrip(state.stats, accent) }

            // ── tags + publishers ──
            if (state.tags.isNotEmpty() || state.publishers.isNotEmpty()) {
                item {
                    Column {
                        Eyebrow("Topics", Tone.BLUE)
                        Spacer(Modifier.height(8.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Both rows are capped, at 16 tags and 12 publishers. Their keys, tag
                            // and slug, must be unique within each list.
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
                    // Keeps at least 8dp between the header and the pill even when the weighted
                    // spacer shrinks to zero.
                    Spacer(Modifier.width(8.dp))
                    // Changing the sort keeps the current feedFilter.
                    SortPill(
                        options = listOf("latest", "buzz", "score"),
                        value = state.feedSort,
                        accent = accent,
                        onChange = { state.setFeedDefaults(state.feedFilter, it) },
                    )
                }
            }
            item { FilterBar(state, accent) }
            // Skeletons, the error panel and the quiet message are used only while the list is
            // empty. Rows that are already loaded stay visible during a refresh.
            if (state.threads.isEmpty()) {
                if (state.loading) {
                    items(3) { ThreadSkeleton() }
                } else if (state.error != null && state.overview == null) {
                    // This full-page error, with the base URL, appears only when nothing has ever
                    // loaded. Otherwise the error shows as a toast over cached content.
                    item {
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
                items(state.threads, key = { it.threadId }) { ThreadRow(it, state, accent, onOpen) }
            }
        }

        // ── toast ──
        state.toast?.let { (msg, tone) -> Toast(msg, tone, Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)) }
        // Sits at 72dp, above the ordinary toast at 24dp, so both can show at once without
        // overlapping.
        state.error?.let { e ->
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp)) { Toast(e, Tone.RED) }
        }
    }
}
