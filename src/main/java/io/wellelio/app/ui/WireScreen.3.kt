package io.wellelio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

// One thread card: a glass panel with the thread's image, verdict pill, brand, title and reply metadata.
@Composable
private fun HotCard(thread: Thread, state: AppState, accent: Color, onOpen: (String) -> Unit) {
    val tone = toneFor(thread, accent)
    Column(
        Modifier.width(240.dp).glass(16f.dp).clickable { onOpen(thread.threadId) }
    ) {
        Box {
            RemoteImage(thread.imageUrl, state.api, Modifier.fillMaxWidth().height(116.dp))
            // The pill is drawn only when verdictOf returns non-null, overlaid at the image's
            // bottom-left.
            verdictOf(thread)?.let {
                Box(Modifier.align(Alignment.BottomStart).padding(8.dp)) { VerdictPill(it, true) }
            }
        }
        Column(Modifier.padding(11.dp)) {
            // A null brand falls back to "wire", shown as "WIRE".
            Text(
                (thread.brand ?: "wire").uppercase(),
                color = tone,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.height(4.dp))
            // The fixed 56dp height keeps every card the same height whatever the title length;
            // longer titles are cut at three lines with an ellipsis.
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
                // The delta is shown only when positive, so zero or negative counts hide it.
                if (thread.repliesDelta > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text("+${thread.repliesDelta}", color = gwGreen, style = MaterialTheme.typography.labelSmall)
                }
                // The weighted spacer pushes the time to the card's right edge.
                Spacer(Modifier.weight(1f))
                // A thread with no lastActivityAt shows its publishedAt time instead.
                Text(
                    relativeTime(thread.lastActivityAt ?: thread.publishedAt),
                    color = gwInkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
