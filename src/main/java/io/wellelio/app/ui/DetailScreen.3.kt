package io.wellelio.app.ui

import android.content.Intent
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.AskReply
import io.wellelio.app.generated.Presskit
import io.wellelio.app.generated.Thread
import io.wellelio.app.generated.Tone

@Composable
fun DetailScreen(threadId: String, state: AppState, accent: Color, onBack: () -> Unit) {
    // Keyed on threadId, so opening another thread reloads it from AppState. The holder is also
    // passed to analysisActions, which can replace the thread shown here.
    val threadState = remember(threadId) { mutableStateOf<Thread?>(state.thread(threadId)) }
    val current = threadState.value
    // Returning early means none of the state below is created until a thread exists. It is
    // created on the first composition where the thread is non-null.
    if (current == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { SpinnerDots() }
        return
    }
    val tint = accentOf(current)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reanalyzingState = remember { mutableStateOf(false) }
    val pressState = remember { mutableStateOf<Presskit?>(null) }
    val loadingPressState = remember { mutableStateOf(false) }
    // Only the question draft is keyed to threadId, so it starts empty for each thread. The other
    // flags and results are remembered without a key.
    val questionState = remember(threadId) { mutableStateOf("") }
    val askingState = remember { mutableStateOf(false) }
    val answerState = remember { mutableStateOf<AskReply?>(null) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp),
        contentPadding = PaddingValues(top = 6.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {

        // top bar: back, favorite, share
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GwIconButton(accent = accent, onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                }
                // The weighted spacer pushes the star and share buttons to the end of the row.
                Spacer(Modifier.weight(1f))
                StarButton(state.isFavorite(threadId), tint) { state.toggleFavorite(threadId) }
                Spacer(Modifier.width(8.dp))
                // With a null url the button stays visible but a tap does nothing.
                GwIconButton(accent = accent, onClick = {
                    val url = current.url
                    if (url != null) {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, current.title)
                            putExtra(Intent.EXTRA_TEXT, "$url\n\nOn the Gear Wire radar")
                        }
                        // createChooser shows the picker on every tap instead of reusing a default
                        // app.
                        context.startActivity(Intent.createChooser(intent, "Share"))
                    }
                }) {
                    Icon(Icons.Filled.Share, null)
                }
            }
        }

        // hero image
        item {
            Box {
                RemoteImage(
                    url = current.imageUrl,
                    api = state.api,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .clip(RoundedCornerShape(22.dp)),
                )
                // matchParentSize sizes the overlay to the 220dp image. It is clipped again so its
                // corners match the image's rounded corners.
                Box(
                    Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(22.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, gwBg.copy(alpha = 0.25f)),
                            ),
                        ),
                )
            }
        }

        // brand / title
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    current.brand?.uppercase() ?: "UNKNOWN MAKER",
                    color = tint,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                    letterSpacing = 1.sp,
                )
                current.product?.let {
                    Text("  ·  $it", color = gwInkFaint, style = MaterialTheme.typography.labelMedium)
                }
                // The spacer pushes the ARCHIVE label to the right edge.
                Spacer(Modifier.weight(1f))
                if (current.archived) {
                    Text("ARCHIVE", color = gwBlue, style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(current.title, color = gwInk, style = MaterialTheme.typography.displayLarge)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                MetaItem(current.replyCount.toString(), "replies")
                // Only a positive delta is shown. For example, 3 renders as "+3", while 0 or less
                // shows nothing.
                if (current.repliesDelta > 0) MetaItem("+${current.repliesDelta}", "fresh", gwGreen)
                MetaItem(relativeTime(current.publishedAt), "posted")
                current.category?.let { MetaItem(it, "type") }
            }
        }

        // score dial + novelty/useful/hype
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .glass(18.dp)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dial caption is the verdict label in lowercase, or "score" when there is no
                // verdict.
                ScoreDial(scoreFraction(current.score), tint, 110.dp, verdictOf(current)?.label?.lowercase() ?: "score")
                Spacer(Modifier.width(16.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    verdictOf(current)?.let { VerdictPill(it) }
                    current.analysis?.summary?.let {
                        Text(it, color = gwInkDim, style = MaterialTheme.typography.bodyMedium, maxLines = 5, overflow = TextOverflow.Ellipsis)
                    }
                    current.analysis?.let {
                        Spacer(Modifier.height(2.dp))
                        // Missing sub-scores are drawn as 0.0, so the meter shows empty rather
                        // than being hidden.
                        MeterRow("novelty", it.noveltyScore ?: 0.0, tint)
                        MeterRow("useful", it.usefulnessScore ?: 0.0, tint)
                        MeterRow("hype", it.hypeScore ?: 0.0, gwRed)
                    }
                }
            }
        }

        item {
            analysisActions(tint, scope, state, threadId, threadState, current, reanalyzingState, context)
        }

        // takeIf turns a blank critique into null, so whitespace-only text produces no block.
        val critique = current.analysis?.critique?.takeIf { it.isNotBlank() }
        if (critique != null) {
            item {
                DetailBlock(title = "The take", accent = tint, subtitle = "why this thread matters") {
                    Text(critique, color = gwInk, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        // An empty highlight list is treated like a missing one and adds no item.
        val highlights = current.analysis?.keyHighlights?.takeIf { it.isNotEmpty() }
        if (highlights != null) {
            item {
                DetailBlock(title = "What's happening", accent = tint, subtitle = null) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        highlights.forEach {
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // The 6dp top padding moves the bullet down toward the first text
                                // line, because the row aligns to the top.
                                Box(Modifier.padding(top = 6.dp).size(6.dp).clip(CircleShape).background(tint))
                                Text(it, color = gwInk, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }

        // run keeps pros and cons local to this section. When both are empty, no item is added.
        run {
            val pros = current.analysis?.pros.orEmpty()
            val cons = current.analysis?.cons.orEmpty()
            if (pros.isNotEmpty() || cons.isNotEmpty()) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Each present list gets weight 1f, so two lists split the row evenly. A
                        // single list fills the whole row.
                        if (pros.isNotEmpty()) ProsCons("Worth it", pros, Tone.GREEN, Modifier.weight(1f))
                        if (cons.isNotEmpty()) ProsCons("Watch out", cons, Tone.RED, Modifier.weight(1f))
                    }
                }
            }
        }

        if (current.quotes.isNotEmpty()) {
            item {
                Column {
                    SectionHeader("From the thread", "verbatim, verified against the posts")
                    Spacer(Modifier.height(10.dp))
                    // A horizontal lazy list can sit inside the vertical LazyColumn item because
                    // the two scroll on different axes.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(current.quotes) { quote -> quoteCard(quote, tint) }
                    }
                }
            }
        }

        // press kit
        item {
            pressActions(tint, scope, pressState, state, threadId, loadingPressState)
        }

        // ask
        item {
            DetailBlock("Ask about this", tint, "grounded in the thread and the analysis") {
                askSection(tint, scope, state, threadId, questionState, askingState, answerState)
            }
        }

        if (current.tags.isNotEmpty()) {
            item { TagFlow(current.tags, tint) }
        }
    }
}
