package io.wellelio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread

// Featured story card: image, verdict, score dial, meters, rationale and actions for one thread.
@Composable
fun HeroCard(thread: Thread, state: AppState, accent: Color, onOpen: (String) -> Unit) {
    val verdict = verdictOf(thread)
    val tone = toneFor(thread, accent)
    // The whole card and the "Open the brief" button both call onOpen with the same threadId.
    Column(Modifier.fillMaxWidth().glass(corner = 22.dp).clickable { onOpen(thread.threadId) }) {
        Box(contentAlignment = Alignment.TopStart) {
            RemoteImage(thread.imageUrl, state.api, Modifier.fillMaxWidth().height(206.dp))
            // Fades the image into the panel colour towards the bottom.
            Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, gwPanel.copy(alpha = 0.35f), gwPanel.copy(alpha = 0.97f)))))
            // This badge is declared after the gradient so that it draws on top of the darkened
            // image.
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
                // The delta chip shows only for positive counts; zero or negative hides it.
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
                // Falls back from product to category to the literal "alert", so this slot is
                // never blank.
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
                // Without a verdict, the dial label falls back to "score".
                ScoreDial(scoreFraction(thread.score), tone, 92.dp, verdict?.label?.lowercase() ?: "score")
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                    val analysis = thread.analysis
                    // With no analysis, a placeholder replaces all three meters. With an analysis,
                    // any missing score draws as an empty 0.0 meter, which looks the same as a
                    // real zero.
                    if (analysis == null) Text("Awaiting the desk's analysis…", color = gwInkFaint, style = MaterialTheme.typography.bodySmall)
                    else {
                        MeterRow("novelty", analysis.noveltyScore ?: 0.0, tone)
                        MeterRow("useful", analysis.usefulnessScore ?: 0.0, tone)
                        // Hype always uses gwRed, whatever the tone, so a high value reads as a
                        // warning.
                        MeterRow("hype", analysis.hypeScore ?: 0.0, gwRed)
                    }
                }
            }
            // heroRationale wins over the analysis critique; when both are null, the spacer and
            // accent bar are skipped too, so no empty gap is left.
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
                val fav = state.isFavorite(thread.threadId)
                // The star's own click handles the tap, so favouriting does not also open the
                // thread; fav is read again on each recomposition.
                StarButton(fav, tone) { state.toggleFavorite(thread.threadId) }
            }
        }
    }
}
