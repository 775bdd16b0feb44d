/*
 * Builds a TV layout with a fixed section rail on the left and a content area that shows either
 * the chosen section's screen or the newest route on a stack of opened screens. TvShell keeps the
 * selected section and a state list of Route values: rail items clear the list and switch section,
 * cards in screens push Route.Thread or Route.Topic, and the back key or onBack callbacks pop it.
 * TvRailItem and TvFocusCard share one focus treatment, where a focus flag drives a spring-scaled
 * size, a tint and an accent border. TvWireScreen draws the Wire section from AppState as a
 * header, an optional hero card, a horizontal row of hot threads and then every thread, two per
 * row, with a spinner until overview loads.
 */
package io.wellelio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.wellelio.app.Route
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread
import io.wellelio.app.generated.Tokens

// ──────────────────────────────────────────────────────────────────────
// 10-foot UI shell.
//
// A focusable rail on the left picks the section; cards are focusable and
// scale up on focus. Opened screens stack over the content area and the
// back key pops them.
// ──────────────────────────────────────────────────────────────────────

@Composable
fun TvShell(state: AppState) {
    // Derived on every recomposition from settings and handed to all screens and rail items, so a
    // change to settings.accent recolours the whole shell on the next recomposition.
    val accent = accentColor(state.settings.accent)
    // Held with remember, not rememberSaveable, so the chosen section starts again at Wire if the
    // composition is recreated.
    var section by remember { mutableStateOf(TvSection.Wire) }
    // A snapshot state list, so each push or pop recomposes the content box; the last entry is the
    // visible screen and an empty list means the section screen shows.
    val stack = remember { mutableStateListOf<Route>() }
    // Enabled only while something is stacked, so with an empty list the back key goes on to the
    // system; the guard also keeps removeLast from running on an empty list, where it would throw
    // NoSuchElementException.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeLast() }

    // Keyed on Unit, so it runs once when TvShell enters composition, and it only loads when no
    // overview is cached yet.
    LaunchedEffect(Unit) { if (state.overview == null) state.refresh() }

    // The rail keeps a fixed 252dp width and the content box takes whatever width is left through
    // weight.
    Row(Modifier.fillMaxSize()) {
        // ── rail ─────────────────────────────────────────────────────
        Column(
            Modifier
                .width(252.dp)
                .fillMaxHeight()
                .background(gwBg.copy(alpha = 0.72f))
                .padding(horizontal = 20.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Logo mark: an accent-outlined ring with a small filled accent dot centred in it.
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, accent.copy(alpha = 0.7f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(accent))
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        "GEAR WIRE", style = MaterialTheme.typography.labelLarge.copy(letterSpacing = 2.sp),
                        color = gwInk
                    )
                    Text(
                        "radar · 10-foot", style = MaterialTheme.typography.labelSmall,
                        color = gwInkFaint
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // One rail item per TvSection entry, in declaration order; an item shows as selected
            // only while its section is current and nothing is stacked, so opening any route
            // removes the highlight.
            TvSection.entries.forEach { s ->
                TvRailItem(
                    label = s.label,
                    selected = section == s && stack.isEmpty(),
                    accent = accent
                ) {
                    // Clearing first means picking the section already shown still drops every
                    // opened screen and returns to that section's root.
                    stack.clear()
                    section = s
                }
            }
            // Takes all leftover rail height, which pins the version label to the bottom.
            Spacer(Modifier.weight(1f))
            Text(
                "v${Tokens.VERSION}", style = MaterialTheme.typography.labelSmall,
                color = gwInkFaint
            )
        }

        // ── content stack ────────────────────────────────────────────
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Null when the stack is empty.
            val over = stack.lastOrNull()
            // Branches test the top route's type; an empty stack, or a route type not matched
            // below, falls through to the current section's screen.
            when {
                // Detail and Topic get an onBack that pops one entry, while the stacked Brief and
                // Ask screens get none and are left only through the back key handled by
                // BackHandler.
                over is Route.Thread -> DetailScreen(
                    threadId = over.id, state = state, accent = accent,
                    onBack = { stack.removeLast() }
                )
                // Opening a thread from a stacked brief pushes on top of it, so backing out of the
                // thread lands on the brief again.
                over is Route.Brief -> BriefScreen(
                    state = state, accent = accent,
                    onOpenThread = { stack.add(Route.Thread(it)) }
                )
                over is Route.Ask -> AskScreen(state = state, accent = accent)
                // Title, tag and maker come straight from the route that Browse pushed.
                over is Route.Topic -> TopicScreen(
                    state = state, accent = accent,
                    title = over.title, tag = over.tag, maker = over.maker,
                    onOpenThread = { stack.add(Route.Thread(it)) },
                    onBack = { stack.removeLast() }
                )
                else -> when (section) {
                    // The trailing lambda is TvWireScreen's onOpen, so every card tap there pushes
                    // a thread route.
                    TvSection.Wire -> TvWireScreen(state, accent) { stack.add(Route.Thread(it)) }
                    // A tag opens Route.Topic(t); a maker slug is resolved to the first publisher
                    // with that slug and its display name becomes the title, falling back to the
                    // raw slug, so slug "acme" with no matching publisher gives the title "acme".
                    TvSection.Topics -> BrowseScreen(
                        state = state, accent = accent,
                        onOpenTag = { t -> stack.add(Route.Topic(t)) },
                        onOpenMaker = { slug ->
                            val name = state.publishers.firstOrNull { it.slug == slug }?.display ?: slug
                            stack.add(Route.Topic(name, maker = slug))
                        }
                    )
                    // onBrowse only switches section and leaves the stack untouched.
                    TvSection.Saved -> SavedScreen(
                        state = state, accent = accent,
                        onOpenThread = { stack.add(Route.Thread(it)) },
                        onBrowse = { section = TvSection.Topics }
                    )
                    // Same screen and callback as the Route.Brief branch, reached from the rail
                    // rather than from the stack.
                    TvSection.Brief -> BriefScreen(
                        state = state, accent = accent,
                        onOpenThread = { stack.add(Route.Thread(it)) }
                    )
                    TvSection.Ask -> AskScreen(state = state, accent = accent)
                    TvSection.Settings -> SettingsScreen(state = state, accent = accent)
                }
            }
        }
    }
}

/** Focusable rail target. */
@Composable
private fun TvRailItem(
    label: String,
    selected: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    // Set by the onFocusChanged below; drives the scale, background tint, border, side bar and
    // label colour.
    var focused by remember { mutableStateOf(false) }
    // Springs towards 1.04 while focused; a damping ratio under 1 lets the item overshoot slightly
    // before it settles.
    val scale by animateFloatAsState(
        if (focused) 1.04f else 1f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 400f), label = "rail"
    )
    // Modifier order matters: graphicsLayer scales everything drawn after it, onFocusChanged sits
    // before focusable so it observes that focus target, and padding comes after clickable so the
    // padded area is clickable too.
    Row(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(12.dp))
            .background(
                when {
                    // Focus is checked first, so a focused item that is also selected gets the
                    // stronger 0.24 tint.
                    focused -> accent.copy(alpha = 0.24f)
                    selected -> accent.copy(alpha = 0.12f)
                    else -> Color.Transparent
                }
            )
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) accent else Color.Transparent, RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 3dp bar is always laid out and only turns transparent, so the label keeps its
        // position whatever the state.
        Box(
            Modifier
                .width(3.dp).height(16.dp)
                .clip(CircleShape)
                .background(if (selected || focused) accent else Color.Transparent)
        )
        Spacer(Modifier.width(11.dp))
        // Bright ink when focused or selected, dim ink otherwise.
        Text(
            label, style = MaterialTheme.typography.titleMedium,
            color = if (focused || selected) gwInk else gwInkDim
        )
    }
}

// ── shared 10-foot card with focus treatment ─────────────────────────

@Composable
fun TvFocusCard(
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    corner: Dp = 16.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // Same focus pattern as the rail item, with a slightly larger 1.045 target scale.
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        if (focused) 1.045f else 1f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f), label = "card"
    )
    // The caller's modifier goes first, so the width or weight a caller passes sizes the card
    // before the scale, clip, panel background and border apply; unfocused cards keep a faint 1dp
    // white border that turns into a 2dp accent border on focus.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(corner))
            .background(gwPanel.copy(alpha = 0.94f))
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) accent else Color.White.copy(alpha = 0.08f),
                RoundedCornerShape(corner)
            )
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick),
        content = content
    )
}

/**
 * Draws the Wire section as one LazyColumn and reports taps on the hero, hot and latest cards
 * through onOpen with the thread id.
 */
@Composable
private fun TvWireScreen(
    state: AppState,
    accent: Color,
    onOpen: (String) -> Unit,
) {
    // Threads per Latest row: chunked(2) turns five threads into rows of 2, 2 and 1, and a lone
    // weighted card in the last row gets that row's whole width.
    val cols = 2
    val hero = state.hero
    // Shows a spinner and returns early until overview loads; the load itself is started by the
    // LaunchedEffect in TvShell.
    if (state.overview == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = accent)
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 40.dp, top = 34.dp, end = 40.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(26.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The subtitle counts every tracked thread, not just those shown in the hot row.
                SectionHeader("Tonight on the wire", "${state.threads.size} alerts tracked")
                Spacer(Modifier.weight(1f))
                // overview is a property rather than a local, so Kotlin cannot smart-cast it after
                // the null check above, hence the safe calls.
                Text(
                    relativeTime(state.overview?.poll?.lastPoll), style = MaterialTheme.typography.labelSmall,
                    color = gwInkFaint
                )
            }
        }
        // The hero item is left out entirely when state has no hero.
        hero?.let { hero ->
            item {
                TvFocusCard(
                    accent, onClick = { onOpen(hero.threadId) },
                    modifier = Modifier.fillMaxWidth(), corner = 22.dp
                ) {
                    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.Top) {
                        RemoteImage(
                            hero.imageUrl, state.api,
                            Modifier.width(500.dp).height(288.dp).clip(RoundedCornerShape(18.dp))
                        )
                        Spacer(Modifier.width(24.dp))
                        Column(Modifier.weight(1f)) {
                            Eyebrow("Top story")
                            Spacer(Modifier.height(8.dp))
                            Text(
                                hero.title, style = MaterialTheme.typography.displayLarge.copy(fontSize = 34.sp, lineHeight = 40.sp),
                                color = gwInk, maxLines = 3, overflow = TextOverflow.Ellipsis
                            )
                            // The summary and its spacer appear only when both analysis and
                            // summary are present.
                            hero.analysis?.summary?.let {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    it, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, lineHeight = 24.sp),
                                    color = gwInkDim, maxLines = 4, overflow = TextOverflow.Ellipsis
                                )
                            }
                            Spacer(Modifier.height(14.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The pill appears only when a verdict exists; the dial is
                                // labelled with the verdict label in lower case, or with "score"
                                // when there is no verdict.
                                verdictOf(hero)?.let { VerdictPill(it) }
                                Spacer(Modifier.width(14.dp))
                                ScoreDial(
                                    scoreFraction(hero.score), toneFor(hero, accent),
                                    86.dp, verdictOf(hero)?.label?.lowercase() ?: "score"
                                )
                            }
                        }
                    }
                }
            }
        }
        // The whole hot block, header included, is skipped when the list is empty.
        if (state.hot.isNotEmpty()) {
            item {
                Column {
                    SectionHeader("On the Wire", "moving right now")
                    Spacer(Modifier.height(12.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        // Keyed by threadId so items keep their identity when the list changes;
                        // LazyRow requires keys to be unique, and a duplicate threadId makes it
                        // throw.
                        items(state.hot, key = { it.threadId }) { t ->
                            TvFocusCard(
                                accent, onClick = { onOpen(t.threadId) }, modifier = Modifier.width(286.dp)
                            ) {
                                // The fixed 286 by 258dp size gives every hot card the same shape;
                                // the gradient fades from the thread's tint to transparent.
                                Column(
                                    Modifier
                                        .width(286.dp).height(258.dp)
                                        .background(
                                            Brush.linearGradient(
                                                listOf(tintFor(t), tintFor(t).copy(alpha = 0f))
                                            )
                                        )
                                        .padding(14.dp)
                                ) {
                                    Row {
                                        verdictOf(t)?.let { VerdictPill(it, true) }
                                        Spacer(Modifier.weight(1f))
                                        ScorePill(t.score, t.shortBrand())
                                    }
                                    // The weighted spacer pushes the kicker and title to the
                                    // bottom of the card, below the pills.
                                    Spacer(Modifier.weight(1f))
                                    t.kicker?.let {
                                        Text(
                                            it, style = MaterialTheme.typography.labelSmall,
                                            color = gwInkDim
                                        )
                                    }
                                    Text(
                                        t.title, style = MaterialTheme.typography.headlineSmall,
                                        maxLines = 4, overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        item { SectionHeader("Latest", "everything tracked") }
        // Rows are not keyed, so each row is identified by its position in the chunked list.
        items(state.threads.chunked(cols)) { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Each card weighs 1f, so the two cards of a full row split its width equally.
                pair.forEach { t ->
                    TvFocusCard(
                        accent, onClick = { onOpen(t.threadId) }, modifier = Modifier.weight(1f)
                    ) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
                            RemoteImage(
                                t.imageUrl, state.api,
                                Modifier.width(180.dp).height(102.dp).clip(RoundedCornerShape(12.dp))
                            )
                            Spacer(Modifier.width(14.dp))
                            Column(Modifier.weight(1f)) {
                                Row {
                                    verdictOf(t)?.let { VerdictPill(it) }
                                    Spacer(Modifier.width(8.dp))
                                    // Shows the score together with the thread's brand in upper
                                    // case, or "WIRE" when the thread has none.
                                    ScorePill(t.score, t.shortBrand())
                                }
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    t.title, style = MaterialTheme.typography.titleLarge,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Upper-cased brand, or "WIRE" when the thread has none. */
private fun Thread.shortBrand(): String = brand?.uppercase() ?: "WIRE"
