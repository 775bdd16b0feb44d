package io.wellelio.app.ui

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import io.wellelio.app.generated.Tone

// Pros-and-cons block: a glass panel with an eyebrow label and a bulleted list of lines.
@Composable
private fun ProsCons(
    title: String,
    lines: List<String>,
    tone: Tone,
    modifier: Modifier = Modifier,
) {
    // Padding comes after glass, so the 14dp inset falls inside the panel and the caller's
    // modifier sizes the outer box.
    Column(modifier.glass(16.dp).padding(14.dp)) {
        Eyebrow(title, tone)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // An empty list still shows the eyebrow and its 8dp spacer.
            lines.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    // Top alignment with a 5dp offset keeps the 4dp dot beside the first text
                    // line, so wrapped lines hang under the text, not the dot.
                    Box(
                        Modifier
                            .padding(top = 5.dp)
                            .size(4.dp)
                            .clip(CircleShape)
                            .background(tone.color())
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(line, style = MaterialTheme.typography.bodySmall, color = gwInkDim)
                }
            }
        }
    }
}
