/*
 * Renders a focused Thread as a Compose row. The image client comes from AppState, and accent is
 * used only to colour the brand label through toneFor.
 */
package io.wellelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread

// The focused card body: the thumbnail sits top-left and the headline
// (up to three lines) sits beside it, followed by the verdict pill if there is one.
internal class TvFocusCardBody(
    private val thread: Thread,
    private val state: AppState,
    private val accent: Color,
) {
    /**
     * As a BoxScope extension, this can only be called inside a Box's content lambda.
     */
    @Composable fun BoxScope.invoke() {
        Row(
            modifier = Modifier.padding(13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The thumbnail is a fixed 112dp square with 12dp rounded corners, and state.api is
            // passed to RemoteImage along with the URL.
            RemoteImage(thread.imageUrl, state.api, Modifier.size(112.dp).clip(RoundedCornerShape(12.dp)))
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the 112dp image and 14dp
            // spacer, so long titles wrap instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null brand falls back to "wire" before upper-casing, so the label reads WIRE.
                Text(
                    (thread.brand ?: "wire").uppercase(),
                    color = toneFor(thread, accent),
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                )
                Spacer(Modifier.height(5.dp))
                // A 24sp line height over three lines caps the title at 72sp tall, and longer
                // titles end in an ellipsis.
                Text(
                    thread.title,
                    color = gwInk,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontFamily = FontFamily.Serif,
                        fontSize = 19.sp,
                        lineHeight = 24.sp,
                    ),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                // The 8dp spacer above is still added when verdictOf returns null, so cards
                // without a pill keep that gap.
                verdictOf(thread)?.let { VerdictPill(it, fine = true) }
            }
        }
    }
}
