package io.wellelio.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row of actions for one thread: re-analyze, follow toggle, and a link out when the thread has a
 * URL.
 */
@Composable
private fun ReanalyzeFollowRow(
    state: AppState,
    thread: MutableState<Thread?>,
    threadId: String,
    accent: Color,
    current: Thread,
    scope: CoroutineScope,
    reanalyzing: MutableState<Boolean>,
    context: Context,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GwButton(text = if (reanalyzing.value) "Re-analyzing…" else "Re-analyze", icon = Icons.Filled.Refresh, accent = accent) {
            // Set before launching so the label switches to "Re-analyzing…" at once; reanalyze
            // reports later changes through the callback.
            reanalyzing.value = true
            scope.launch { reanalyze(state, threadId, thread) { reanalyzing.value = it } }
        }
        Spacer(Modifier.width(8.dp))
        GwButton(
            text = if (state.isFollowing(threadId)) "Following" else "Follow",
            selected = state.isFollowing(threadId),
            accent = accent,
        ) {
            state.toggleFollow(threadId)
        }
        // Weighted spacer takes the leftover width, pushing the link button to the row's end.
        Spacer(Modifier.weight(1f))
        // Without a URL the link button is omitted entirely.
        current.url?.let { url ->
            GwButton(text = "Gearspace", accent = accent) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
}

@Composable
private fun TakeBlock(take: String, accent: Color) {
    DetailBlock("The take", accent) {
        Text(take, color = GwInkDim, style = MaterialTheme.typography.bodyLarge)
    }
}
