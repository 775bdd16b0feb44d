package io.wellelio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun HighlightsBlock(accent: Color, items: List<String>) {
    DetailBlock("Key highlights", accent) {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            for (item in items) {
                Row(verticalAlignment = Alignment.Top) {
                    // The Row aligns to the top, and the 6dp top padding lines the 5dp dot up with
                    // the first line of a wrapped item.
                    Box(
                        Modifier
                            .padding(top = 6.dp)
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(accent),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(item, style = MaterialTheme.typography.bodyMedium, color = gwInkDim)
                }
            }
        }
    }
}

@Composable
private fun PressReleaseBlock(
    state: AppState,
    threadId: String,
    accent: Color,
    scope: CoroutineScope,
    pressDelegate: MutableState<String?>,
    loadingPressDelegate: MutableState<Boolean>,
) {
    // Shows the fetched text once present and the button otherwise, so a null result from the
    // fetch brings the button back and the release can be requested again.
    if (pressDelegate.value != null) {
        DetailBlock("The press release", accent) {
            Text(
                pressDelegate.value!!,
                style = MaterialTheme.typography.bodyMedium,
                color = gwInkDim,
            )
        }
    } else {
        GwButton(
            label = if (loadingPressDelegate.value) "Fetching…" else "Read the press release",
            onClick = remember(scope, pressDelegate, state, threadId) {
                {
                    // Set before launching so the label switches to "Fetching…" on the same click,
                    // not after the coroutine starts.
                    loadingPressDelegate.value = true
                    scope.launch {
                        pressReleaseFetch(state, threadId, pressDelegate, loadingPressDelegate)
                    }
                }
            },
            accent = accent,
        )
    }
}

private suspend fun pressReleaseFetch(
    state: AppState,
    threadId: String,
    pressDelegate: MutableState<String?>,
    loadingPressDelegate: MutableState<Boolean>,
) {
    // The result is stored before the loading flag is cleared. A null result leaves no text, so
    // the button returns with its normal label.
    pressDelegate.value = state.fetchPressRelease(threadId)
    loadingPressDelegate.value = false
}
