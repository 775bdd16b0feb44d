package io.wellelio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star as FilledStar
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread

// Draws one thread row with its image, brand, title, teaser, verdict, reply count and favorite toggle.
@Composable
fun FeedCard(thread: Thread, state: AppState, accent: Color, onOpen: (String) -> Unit, modifier: Modifier = Modifier) {
    val accent2 = toneFor(thread, accent)
    // Keeps the same click lambda while onOpen and thread are unchanged, so the clickable modifier
    // is not handed a new lambda on every recomposition.
    val open = remember(onOpen, thread) { { onOpen(thread.threadId) } }
    Row(
        modifier = modifier.fillMaxWidth().glass(16.dp).clickable(onClick = open).padding(11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RemoteImage(thread.imageUrl, state.api, modifier = Modifier.size(84.dp))
        Spacer(Modifier.width(12.dp))
        // Takes the width left after the 84dp image and 12dp spacer, so long titles ellipsize
        // instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null brand shows as "WIRE".
                Text(
                    (thread.brand ?: "wire").uppercase(),
                    color = accent2, letterSpacing = 0.9.sp,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (thread.archived) {
                    Spacer(Modifier.width(6.dp))
                    Text("ARCHIVE", color = GwBlue, style = MaterialTheme.typography.labelSmall)
                }
                // Pushes the time to the row's right edge.
                Spacer(Modifier.weight(1f))
                Text(relativeTime(thread.publishedAt), color = GwInkFaint, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                thread.title, color = GwInk,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.5.sp, fontFamily = FontFamily.Serif),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            (thread.teaser ?: thread.analysis?.summary)?.takeIf { it.isNotBlank() }?.let {
                // Reached only when the teaser is non-blank, or the teaser is null and the
                // analysis summary is non-blank; a blank teaser hides the line rather than falling
                // back to the summary.
                Spacer(Modifier.height(4.dp))
                Text(it, color = GwInkFaint, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no verdict, neither the pill nor its spacer is drawn.
                verdictOf(thread)?.let {
                    VerdictPill(it, dot = true)
                    Spacer(Modifier.width(6.dp))
                }
                Text(thread.replyCount.toString(), color = GwInkFaint, style = MaterialTheme.typography.labelSmall)
                // Zero or negative deltas show nothing.
                if (thread.repliesDelta > 0) {
                    Spacer(Modifier.width(5.dp))
                    Text("+${thread.repliesDelta}", color = GwGreen, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.weight(1f))
                // Same lambda reuse as the row click, keyed on state and thread.
                val fav = remember(state, thread) { { state.toggleFavorite(thread) } }
                Icon(
                    if (state.isFavorite(thread.threadId)) Icons.Filled.FilledStar else Icons.Outlined.OutlinedStar,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp).clickable(onClick = fav),
                    tint = if (state.isFavorite(thread.threadId)) accent2 else GwInkFaint,
                )
            }
        }
    }
}
