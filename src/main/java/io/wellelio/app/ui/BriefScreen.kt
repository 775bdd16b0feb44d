package io.wellelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Tone
import io.wellelio.app.generated.Verdict

// ── weekly brief ─────────────────────────────────────────────────────

@Composable
fun BriefScreen(
    state: AppState,
    accent: Color,
    onOpenThread: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The digest is kept in AppState, so coming back to the brief does not fetch it again.
    LaunchedEffect(Unit) { if (state.digest == null) state.loadDigest() }
    val digest = state.digest
    if (digest == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = accent)
        }
        return
    }
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Eyebrow("Weekly brief")
                    digest.generatedAt?.let {
                        Spacer(Modifier.height(4.dp))
                        Text("Built ${relativeTime(it)}", color = gwInkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Forces the server to write a fresh brief; the current one stays until it lands.
                GwButton("Rebuild", icon = Icons.Filled.Refresh, accent = accent, onClick = { state.loadDigest(force = true) })
            }
        }
        digest.intro?.let { intro ->
            item {
                Text(
                    intro,
                    color = gwInk,
                    style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Serif),
                )
            }
        }
        digest.trend?.let { trend ->
            item {
                Column(Modifier.fillMaxWidth().glass().padding(14.dp)) {
                    Eyebrow("Trend", Tone.BLUE)
                    Spacer(Modifier.height(6.dp))
                    Text(trend, color = gwInkDim, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        items(digest.picks) { pick ->
            TvFocusCard(accent, onClick = { onOpenThread(pick.threadId) }, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                    RoundedImage(pick.imageUrl, state, Modifier.size(96.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        pick.brand?.let {
                            Text(
                                it.uppercase(),
                                color = accent,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                                maxLines = 1,
                            )
                        }
                        Text(
                            pick.headline ?: pick.title ?: "",
                            color = gwInk,
                            style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Serif),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        pick.why?.let { Text(it, color = gwInkDim, style = MaterialTheme.typography.bodySmall) }
                        Verdict.parse(pick.verdict)?.let { VerdictPill(it, fine = true) }
                    }
                }
            }
        }
    }
}
