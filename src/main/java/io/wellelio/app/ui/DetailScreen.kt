/*
 * Renders the detail view for one thread. The thread comes from AppState, keyed by the thread id,
 * and a spinner shows until it arrives. Once loaded, the screen is a scrolling list of sections:
 * the top bar, hero image, title and meta, score panel, action row, analysis blocks, quotes, press
 * release, the ask box and tags. DetailScreen creates every piece of mutable state and passes the
 * holders down to private composables. Those composables launch coroutines on the screen's scope,
 * and the suspend helpers at the end write results back into the holders and clear their busy
 * flags. A toast from AppState is layered over the list.
 */
package io.wellelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import io.wellelio.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.wellelio.app.generated.Tone
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow

/**
 * Owns all the screen's state. Below the loading branch, `thread` is a non-null local, so every
 * section and click lambda works from the thread value read during this composition rather than
 * re-reading the state holder.
 */
@Composable
fun DetailScreen(
    threadId: String,
    state: AppState,
    accent: Color,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts empty and is filled by the load below; reset whenever the thread id changes.
    val threadState = remember(threadId) { mutableStateOf<Thread?>(null) }
    // Reset whenever the thread id changes.
    val pressState = remember(threadId) {
        mutableStateOf<String?>(null)
    }
    // Unlike the two holders above, this one and the ones below are remembered without a key.
    // Their values carry over when threadId changes while the screen stays in composition.
    val loadingPressState = remember { mutableStateOf(false) }
    // Holds the raw question text exactly as typed. AskSection trims it only when sending.
    val questionState = remember { mutableStateOf("") }
    // Stays null until the first answer arrives. After that, each new answer replaces the previous
    // one.
    val answerState = remember {
        mutableStateOf<String?>(null)
    }
    // Set before an ask coroutine launches and cleared by askBackend. While it is true, AskSection
    // refuses to send again.
    val askingState = remember { mutableStateOf(false) }
    val reanalyzingState = remember { mutableStateOf(false) }
    // The context is used to start the share chooser and the outbound link activity.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // includes any ask, re-analysis or press fetch still running.
    val scope = rememberCoroutineScope()
    // Loads the thread for the current id.
    LaunchedEffect(threadId) { threadState.value = state.thread(threadId) }
    // Read into a local so the null check below smart-casts it; a state's value can't be
    // smart-cast.
    val thread = threadState.value
    // Accent toned for the loaded thread, or the plain accent while loading.
    val tint = thread?.let { toneFor(it, accent) } ?: accent
    // Top-start alignment only positions the list. The toast at the end aligns itself to the
    // bottom centre of this same Box.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // While this is null, only the spinner renders. None of the sections below exist until the
        // load assigns a thread.
        if (thread == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
        } else {
            // The 120dp bottom padding lets the last items scroll up past the bottom area where
            // the toast is drawn.
            LazyColumn(
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // top bar: back, favorite, share
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GwIconButton(accent = accent, onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                        }
                        Spacer(Modifier.weight(1f))
                        // Shows favorite status with the thread-toned colour and flips it through
                        // AppState on tap.
                        StarButton(state.isFavorite(threadId), tint) { state.toggleFavorite(threadId) }
                        Spacer(Modifier.width(8.dp))
                        // Sharing only happens when the thread has a URL. Without one, tapping
                        // this button does nothing.
                        GwIconButton(accent = accent, onClick = {
                            val url = thread.url
                            if (url != null) {
                                // Builds a plain-text send intent: the subject is the thread
                                // title, and the body is the URL followed by a blank line and a
                                // fixed tagline.
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_SUBJECT, thread.title)
                                    putExtra(Intent.EXTRA_TEXT, "$url\n\nOn the Gear Wire radar")
                                }
                                // Wrapping the intent in a chooser lets the user pick the
                                // receiving app each time.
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
                        // RemoteImage loads the thread's image through the app's API client. It is
                        // sized to 220dp high and clipped to the same 22dp corners as the overlay.
                        RemoteImage(
                            url = thread.imageUrl,
                            api = state.api,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(220.dp)
                                .clip(RoundedCornerShape(22.dp)),
                        )
                        // matchParentSize makes the overlay cover exactly the image without
                        // changing the Box's measured size. The gradient fades from transparent at
                        // the top to the background colour at 25% alpha at the bottom.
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
                        // The brand is shown uppercased, so "acme" becomes "ACME". A thread with
                        // no brand shows the fixed fallback label instead.
                        Text(
                            thread.brand?.uppercase() ?: "UNKNOWN MAKER",
                            color = tint,
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                            letterSpacing = 1.sp,
                        )
                        // The product name is appended after a dot separator only when the thread
                        // has one.
                        thread.product?.let {
                            Text("  ·  $it", color = gwInkFaint, style = MaterialTheme.typography.labelMedium)
                        }
                        Spacer(Modifier.weight(1f))
                        // The weighted spacer before this pushes the archive label to the far
                        // right of the row.
                        if (thread.archived) {
                            Text("ARCHIVE", color = gwBlue, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(thread.title, color = gwInk, style = MaterialTheme.typography.displayLarge)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        MetaItem(thread.replyCount.toString(), "replies")
                        // The fresh-replies item appears only for a positive delta. For example, 3
                        // renders as "+3" in green, while 0 or a negative value adds nothing.
                        if (thread.repliesDelta > 0) MetaItem("+${thread.repliesDelta}", "fresh", gwGreen)
                        MetaItem(relativeTime(thread.publishedAt), "posted")
                        // The type item is added only when the thread has a category.
                        thread.category?.let { MetaItem(it, "type") }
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
                        // The dial's caption is the verdict label in lowercase, or "score" when
                        // verdictOf returns null for this thread.
                        ScoreDial(scoreFraction(thread.score), tint, 110.dp, verdictOf(thread)?.label?.lowercase() ?: "score")
                        Spacer(Modifier.width(16.dp))
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            verdictOf(thread)?.let { VerdictPill(it) }
                            // The summary is capped at five lines, and longer text ends with an
                            // ellipsis.
                            thread.analysis?.summary?.let {
                                Text(it, color = gwInkDim, style = MaterialTheme.typography.bodyMedium, maxLines = 5, overflow = TextOverflow.Ellipsis)
                            }
                            // The meters appear only when an analysis exists. A missing score
                            // draws as 0.0, and hype always uses red instead of the thread tint.
                            thread.analysis?.let {
                                Spacer(Modifier.height(2.dp))
                                MeterRow("novelty", it.noveltyScore ?: 0.0, tint)
                                MeterRow("useful", it.usefulnessScore ?: 0.0, tint)
                                MeterRow("hype", it.hypeScore ?: 0.0, gwRed)
                            }
                        }
                    }
                }

                item {
                    // Receives the state holder, not just the thread, so a successful re-analysis
                    // can replace the displayed thread and recompose every section.
                    ReanalyzeFollowRow(state, threadState, threadId, tint, thread, scope, reanalyzingState, context)
                }

                // takeIf turns a blank critique into null, so whitespace-only text adds no item at
                // all. These conditions run each time the list content is rebuilt, so the number
                // of items follows the current thread.
                val critique = thread.analysis?.critique?.takeIf { it.isNotBlank() }
                if (critique != null) {
                    item {
                        DetailBlock(title = "The take", accent = tint, subtitle = "why this thread matters") {
                            Text(critique, color = gwInk, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }

                // An empty highlight list is treated the same as a missing one, and the block is
                // skipped.
                val highlights = thread.analysis?.keyHighlights?.takeIf { it.isNotEmpty() }
                if (highlights != null) {
                    item {
                        DetailBlock(title = "What's happening", accent = tint, subtitle = null) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                highlights.forEach {
                                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        // The 6dp top padding lines each bullet dot up with the
                                        // first line of its text.
                                        Box(Modifier.padding(top = 6.dp).size(6.dp).clip(CircleShape).background(tint))
                                        Text(it, color = gwInk, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }

                // run only scopes the pros and cons locals. The item is added if either list has
                // entries.
                run {
                    val pros = thread.analysis?.pros.orEmpty()
                    val cons = thread.analysis?.cons.orEmpty()
                    if (pros.isNotEmpty() || cons.isNotEmpty()) {
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                // Each present list takes weight 1. If only one list exists, it
                                // fills the whole row; if both exist, they split it evenly.
                                if (pros.isNotEmpty()) ProsCons("Worth it", pros, Tone.GREEN, Modifier.weight(1f))
                                if (cons.isNotEmpty()) ProsCons("Watch out", cons, Tone.RED, Modifier.weight(1f))
                            }
                        }
                    }
                }

                // Quotes scroll sideways in their own row inside the vertical list. The row
                // appears only when at least one quote exists.
                if (thread.quotes.isNotEmpty()) {
                    item {
                        Column {
                            SectionHeader("From the thread", "verbatim, verified against the posts")
                            Spacer(Modifier.height(10.dp))
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                items(thread.quotes) { quote -> quoteCard(quote, tint) }
                            }
                        }
                    }
                }

                // press kit
                item {
                    // The press section is always present. PressReleaseBlock decides whether it
                    // shows a button or the fetched text.
                    PressReleaseBlock(state, threadId, tint, scope, pressState, loadingPressState)
                }

                // ask
                item {
                    DetailBlock("Ask about this", tint, "grounded in the thread and the analysis") {
                        AskSection(tint, scope, state, threadId, questionState, askingState, answerState)
                    }
                }

                // The tag item is added only when the thread has tags.
                if (thread.tags.isNotEmpty()) {
                    item { TagFlow(thread.tags, tint) }
                }
            }
        }
        // Favorite and follow report through the shared toast, which this screen draws too.
        state.toast?.let { (msg, tone) -> Toast(msg, tone, Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)) }
    }
}

// Question input row with its send button, followed by the answer text once one is available.
@Composable
private fun AskSection(
    tint: Color,
    scope: CoroutineScope,
    state: AppState,
    threadId: String,
    question: MutableState<String>,
    asking: MutableState<Boolean>,
    answer: MutableState<String?>
) {
    // The input field takes the remaining width, and the send button sits to its right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = question.value,
            onValueChange = { question.value = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.gw_ask_placeholder)) },
            shape = CircleShape,
            colors = TextFieldDefaults.colors(
                focusedTextColor = gwInk,
                unfocusedTextColor = gwInk,
                focusedContainerColor = gwBg2,
                unfocusedContainerColor = gwBg2,
                cursorColor = tint,
                focusedIndicatorColor = tint,
                unfocusedIndicatorColor = Color.White.copy(alpha = 0.10f),
            ),
            // The keyboard's Send action asks the question just like the button does.
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = {
                val q = question.value.trim()
                if (q.isNotEmpty() && !asking.value) {
                    // The flag is set before launching, so a second Send pressed before the
                    // coroutine runs fails the check. The question is trimmed: "  price?  " is
                    // sent as "price?", and whitespace-only input sends nothing.
                    asking.value = true
                    scope.launch { askBackend(state, threadId, q, answer, asking) }
                }
            }),
        )
        Spacer(Modifier.width(8.dp))
        // Repeats the keyboard action's logic for the button. In both paths the typed text is left
        // in the field after sending.
        val submit = {
            val q = question.value.trim()
            if (q.isNotEmpty() && !asking.value) {
                asking.value = true
                scope.launch { askBackend(state, threadId, q, answer, asking) }
            }
        }
        // The button is always enabled. Repeat sends are blocked only by the asking check inside
        // submit.
        GwIconButton(enabled = true, accent = tint, onClick = submit) {
            // While a question is in flight, a small spinner replaces the send icon, drawn in the
            // background colour to contrast with the accent button.
            if (asking.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = gwBg,
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Send,
                    contentDescription = "Ask",
                    modifier = Modifier.size(15.dp),
                    tint = gwBg,
                )
            }
        }
    }
    // The previous answer stays visible while a new question is pending. It is replaced only when
    // askBackend writes the next result.
    answer.value?.let {
        Spacer(Modifier.height(10.dp))
        Text(
            it,
            style = MaterialTheme.typography.bodyMedium,
            color = gwInkDim,
        )
    }
}

/**
 * Lays out a row of actions: re-analyze on the left, follow next to it, and an outbound link on
 * the far right when the thread has a URL.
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
        // The label switches to the busy text while the flag is true. The flag is set before
        // launching, and reanalyze clears it through the callback when it finishes.
        GwButton(text = if (reanalyzing.value) "Re-analyzing…" else "Re-analyze", icon = Icons.Filled.Refresh, accent = accent) {
            reanalyzing.value = true
            scope.launch { reanalyze(state, threadId, thread) { reanalyzing.value = it } }
        }
        Spacer(Modifier.width(8.dp))
        // Both the label and the selected look are read from AppState on each composition.
        // toggleFollow flips the state, and AppState reports the change through the shared toast.
        GwButton(
            text = if (state.isFollowing(threadId)) "Following" else "Follow",
            selected = state.isFollowing(threadId),
            accent = accent,
        ) {
            state.toggleFollow(threadId)
        }
        Spacer(Modifier.weight(1f))
        // The link button exists only when the thread has a URL. The URL is parsed into a Uri and
        // opened with a view intent.
        current.url?.let { url ->
            GwButton(text = "Gearspace", accent = accent) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
}

/**
 * Wraps the given text in a DetailBlock titled "The take" with no subtitle.
 */
@Composable
private fun TakeBlock(take: String, accent: Color) {
    DetailBlock("The take", accent) {
        Text(take, color = gwInkDim, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Lists each item with a small accent dot inside a DetailBlock titled "Key highlights".
 */
@Composable
private fun HighlightsBlock(accent: Color, items: List<String>) {
    DetailBlock("Key highlights", accent) {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            for (item in items) {
                Row(verticalAlignment = Alignment.Top) {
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

/**
 * Once the press holder has text, the button is replaced by the text. Because the holder is keyed
 * by thread id, a different thread starts again with the button.
 */
@Composable
private fun PressReleaseBlock(
    state: AppState,
    threadId: String,
    accent: Color,
    scope: CoroutineScope,
    press: MutableState<String?>,
    loadingPress: MutableState<Boolean>,
) {
    if (press.value != null) {
        DetailBlock("The press release", accent) {
            Text(
                press.value!!,
                style = MaterialTheme.typography.bodyMedium,
                color = gwInkDim,
            )
        }
    } else {
        // The label shows the busy text while a fetch is running, but the button stays tappable.
        GwButton(
            text = if (loadingPress.value) "Fetching…" else "Read the press release",
            onClick = remember(scope, press, state, threadId) {
                {
                    loadingPress.value = true
                    scope.launch {
                        pressReleaseFetch(state, threadId, press, loadingPress)
                    }
                }
            },
            accent = accent,
        )
    }
}

/**
 * Stores the fetched text and then clears the loading flag. If state.press returns null, the
 * holder stays null, and the block shows the button again with its normal label.
 */
private suspend fun pressReleaseFetch(
    state: AppState,
    threadId: String,
    press: MutableState<String?>,
    loadingPress: MutableState<Boolean>,
) {
    press.value = state.press(threadId)
    loadingPress.value = false
}

/**
 * Stacks a bold value over a faint label. The value uses ink colour unless a tint is passed, as
 * the fresh-replies item does with green.
 */
@Composable
private fun MetaItem(value: String, label: String, tint: Color = gwInk) {
    Column {
        Text(value, color = tint, style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Bold))
        Text(label, color = gwInkFaint, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws a glass panel with a dot in the accent colour and the title uppercased ("The take" becomes
 * "THE TAKE"). The subtitle line is included only when it is non-null, and the content comes after
 * a 9dp gap.
 */
@Composable
private fun DetailBlock(title: String, accent: Color, subtitle: String? = null, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().glass(18.dp).padding(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(5.dp).clip(CircleShape).background(accent))
            Spacer(Modifier.width(6.dp))
            Text(title.uppercase(), color = gwInkDim, letterSpacing = 1.1.sp, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
        }
        if (subtitle != null) Text(subtitle, color = gwInkFaint, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(9.dp))
        content()
    }
}

// Pros-and-cons block: a glass panel with an eyebrow label and a bulleted list of lines.
@Composable
private fun ProsCons(
    title: String,
    lines: List<String>,
    tone: Tone,
    modifier: Modifier = Modifier,
) {
    Column(modifier.glass(16.dp).padding(14.dp)) {
        Eyebrow(title, tone)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            lines.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    // The bullet colour comes from the tone passed in, so the same layout renders
                    // as a green pros list or a red cons list.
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

// ── detail helpers ───────────────────────────────────────────────────────────
/** Asks about one thread and shows the answer (or the error message); clears the asking flag either way. */
private suspend fun askBackend(
    state: AppState,
    threadId: String,
    question: String,
    answer: MutableState<String?>,
    asking: MutableState<Boolean>,
) {
    // The result replaces whatever answer was shown. The asking flag is cleared only after this
    // assignment, so the spinner stays until the answer is in place.
    answer.value = state.askThread(threadId, question)
    asking.value = false
}

/** Re-analyzes the thread and shows the result; a failed call keeps the thread on screen as it was. */
private suspend fun reanalyze(
    state: AppState,
    threadId: String,
    thread: MutableState<Thread?>,
    setReanalyzing: (Boolean) -> Unit,
) {
    // Only a non-null result replaces the thread in the holder.
    state.reanalyze(threadId)?.let { thread.value = it }
    // The busy flag is cleared through the callback after the call returns, whatever the result
    // was.
    setReanalyzing(false)
}
