package io.wellelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread

// ── saved: favorites and followed threads ────────────────────────────

@Composable
fun SavedScreen(
    state: AppState,
    accent: Color,
    onOpenThread: (String) -> Unit,
    onBrowse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val saved = state.savedThreads
    val followed = state.followedThreads
    if (saved.isEmpty() && followed.isEmpty()) {
        Box(modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopCenter) {
            EmptyState(
                "Nothing saved yet",
                "Star an alert to keep it here.",
                accent,
                actionLabel = "Browse topics",
                onAction = onBrowse,
            )
        }
        return
    }
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        savedSection("Favorites", "${saved.size} starred", saved, state, accent, onOpenThread)
        savedSection("Following", "${followed.size} followed", followed, state, accent, onOpenThread)
    }
}

/** One titled run of cards; skipped when empty. */
private fun LazyListScope.savedSection(
    title: String,
    note: String,
    threads: List<Thread>,
    state: AppState,
    accent: Color,
    onOpenThread: (String) -> Unit,
) {
    if (threads.isEmpty()) return
    item(key = title) { SectionHeader(title, note) }
    // A thread can be both starred and followed, so keys carry the section to stay unique.
    items(threads, key = { "$title/${it.threadId}" }) { t ->
        TvFocusCard(accent, onClick = OpenThreadAction(onOpenThread, t), modifier = Modifier.fillMaxWidth()) {
            ThreadCardContent(t, state, accent)(this)
        }
    }
}
