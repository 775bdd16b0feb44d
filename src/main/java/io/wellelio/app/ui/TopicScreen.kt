package io.wellelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread

// ── topic: the threads of one tag or one maker ───────────────────────

@Composable
fun TopicScreen(
    state: AppState,
    accent: Color,
    title: String,
    tag: String?,
    maker: String?,
    onOpenThread: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tag callers push Route.Topic(title = tag) with no tag, so the title stands in for the
    // tag unless a maker is given; an unfiltered call would list the whole wire.
    val tagQuery = tag ?: title.takeIf { maker == null }
    // null while loading; filteredThreads gives an empty list on failure.
    var threads by remember(tag, maker, title) { mutableStateOf<List<Thread>?>(null) }
    LaunchedEffect(tag, maker, title) {
        threads = state.filteredThreads(tag = tagQuery, publisher = maker)
    }
    val list = threads
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            GwIconButton(accent = accent, onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = gwBg)
            }
            Spacer(Modifier.width(12.dp))
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = gwInk,
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!list.isNullOrEmpty()) {
                Text(if (list.size == 1) "1 alert" else "${list.size} alerts", color = gwInkDim, style = MaterialTheme.typography.labelMedium)
            }
        }
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
            list.isEmpty() -> EmptyState("Nothing here yet", "No alerts under $title right now.", accent)
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 4.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(
                    list.size,
                    key = ItemKeyAt({ it.threadId }, list),
                    contentType = ItemContentTypeAt(ItemDefaultContentType, list),
                ) { i ->
                    val t = list[i]
                    TvFocusCard(accent, onClick = OpenThreadAction(onOpenThread, t), modifier = Modifier.fillMaxWidth()) {
                        with(TvFocusCardBody(t, state, accent)) { invoke() }
                    }
                }
            }
        }
    }
}
