/*
 * Lays out a thread card as one column: a full-width image 188dp high, then a block padded by 14dp
 * with a brand label and a title. Thread, state and accent are fixed when the object is built, and
 * each composition reads them again. The image call gets the thread's imageUrl together with
 * state.api. invoke is composable, so it can only be called from composition.
 */
package io.wellelio.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread

import java.util.Locale

// Card body for a thread: cover image, brand label and title.
internal class ThreadCardContent(
    private val thread: Thread,
    private val state: AppState,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
    ) {
        Column {
            RemoteImage(
                thread.imageUrl,
                state.api,
                Modifier.fillMaxWidth().height(188.dp),
            )
            Column(
                modifier = Modifier.padding(14.dp),
            ) {
                // A null brand falls back to "wire". Locale.ROOT makes the uppercasing the same on
                // every device locale, so "acme" becomes "ACME".
                Text(
                    text = (thread.brand ?: "wire").uppercase(Locale.ROOT),
                    color = toneFor(thread, accent),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1,
                )
                Spacer(
                    Modifier
                        .height(6.dp),
                )
                // The fixed 50dp height, with at most two lines and an ellipsis, gives every card
                // a title block of the same height whatever the title's length.
                Text(
                    text = thread.title,
                    modifier = Modifier.height(50.dp),
                    color = gwInk,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 18.sp,
                        fontFamily = FontFamily.Serif,
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
