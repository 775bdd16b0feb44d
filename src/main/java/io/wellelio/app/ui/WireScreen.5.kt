package io.wellelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState

/**
 * Message with an always-enabled retry button, centred horizontally at the top.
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
    // The clip follows the caller's modifier, so padding passed in stays outside the rounded area.
    RemoteImage(url, state.api, modifier.clip(RoundedCornerShape(corner.dp)))
}

/**
 * Scrolling chip row; the accent fills at 15% alpha and borders at 50%.
 */
@Composable
fun ChipRow(items: List<String>, accent: Color, onPick: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // No key is given, so chips are tracked by position; duplicate labels are allowed and each
        // passes its own text to onPick.
        items(items) { reason ->
            AssistChip(
                onClick = { onPick(reason) },
                label = { Text(reason, color = gwInk, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                colors = AssistChipDefaults.assistChipColors(containerColor = accent.copy(alpha = 0.15f)),
                border = androidx.compose.foundation.BorderStroke(1.dp, accent.copy(alpha = 0.5f)),
            )
        }
    }
}
