package io.wellelio.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MetaItem(value: String, label: String, tint: Color = GwInk) {
    Column {
        Text(value, color = tint, style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Bold))
        Text(label, color = GwInkFaint, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun DetailBlock(title: String, accent: Color, subtitle: String? = null, content: @Composable () -> Unit) {
    // Padding follows glass, so the glass spans the whole block and only the content is inset
    // 15.dp.
    Column(Modifier.fillMaxWidth().glass(18.dp).padding(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip precedes background, so the 5.dp accent dot is filled as a circle, not a
            // square.
            Box(Modifier.size(5.dp).clip(CircleShape).background(accent))
            Spacer(Modifier.width(6.dp))
            // The title is uppercased here, so callers may pass any case.
            Text(title.uppercase(), color = GwInkDim, letterSpacing = 1.1.sp, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
        }
        // Only null omits the subtitle; an empty string still adds an empty Text.
        if (subtitle != null) Text(subtitle, color = GwInkFaint, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(9.dp))
        content()
    }
}
