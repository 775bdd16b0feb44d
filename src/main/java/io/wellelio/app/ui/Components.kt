package io.wellelio.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.wellelio.app.data.ApiClient
import io.wellelio.app.generated.Quote
import io.wellelio.app.generated.QuoteBadge
import io.wellelio.app.generated.Thread
import io.wellelio.app.generated.Tone
import io.wellelio.app.generated.Verdict

// ── buttons ──────────────────────────────────────────────────────────────────
/** Pill button; primary and selected fill with the accent, others are outlined. */
@Composable
fun GwButton(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    primary: Boolean = false,
    selected: Boolean = false,
    accent: Color,
    onClick: () -> Unit,
) {
    val filled = primary || selected
    Row(
        Modifier
            .clip(CircleShape)
            .background(if (filled) accent else accent.copy(alpha = 0.08f))
            .border(1.dp, accent.copy(alpha = if (enabled) 0.5f else 0.2f), CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ink = if (filled) gwBg else if (enabled) accent else gwInkFaint
        icon?.let {
            Icon(it, contentDescription = null, tint = ink, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = ink, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

@Composable
fun GwIconButton(accent: Color, enabled: Boolean = true, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(38.dp).clip(CircleShape).background(accent).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
fun StarButton(on: Boolean, tint: Color, onClick: () -> Unit) {
    GwIconButton(accent = tint.copy(alpha = if (on) 1f else 0.16f), onClick = onClick) {
        Icon(
            if (on) Icons.Filled.Star else Icons.Outlined.Star,
            contentDescription = if (on) "Unfavorite" else "Favorite",
            tint = if (on) gwBg else tint,
            modifier = Modifier.size(18.dp),
        )
    }
}

// ── labels ───────────────────────────────────────────────────────────────────
@Composable
fun Eyebrow(text: String, tone: Tone = Tone.AMBER) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(tone.color()))
        Spacer(Modifier.width(6.dp))
        Text(text.uppercase(), color = tone.color(), letterSpacing = 1.2.sp, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
    }
}

@Composable
fun SectionHeader(eyebrow: String, note: String? = null) {
    Column {
        Text(eyebrow, color = gwInk, style = MaterialTheme.typography.headlineSmall)
        note?.let { Text(it, color = gwInkFaint, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Verdict label in its tone; [dot] adds a leading dot, [fine] sets it smaller. */
@Composable
fun VerdictPill(verdict: Verdict, dot: Boolean = false, fine: Boolean = false) {
    val c = verdict.tone.color()
    Row(
        Modifier.clip(CircleShape).background(c.copy(alpha = 0.16f)).padding(horizontal = if (fine) 7.dp else 9.dp, vertical = if (fine) 3.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot) {
            Box(Modifier.size(5.dp).clip(CircleShape).background(c))
            Spacer(Modifier.width(5.dp))
        }
        Text(verdict.label, color = c, style = (if (fine) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium).copy(fontWeight = FontWeight.Bold))
    }
}

/** The thread's own verdict, else its analysis's; null when neither parses. */
fun verdictOf(thread: Thread): Verdict? = Verdict.parse(thread.verdict) ?: Verdict.parse(thread.analysis?.verdict)

/** The verdict's tone colour, or the accent for a thread without a verdict. */
fun toneFor(thread: Thread, accent: Color): Color = verdictOf(thread)?.tone?.color() ?: accent

/** A faint wash of the thread's tone, for card backgrounds. */
fun tintFor(thread: Thread): Color = (verdictOf(thread)?.tone?.color() ?: gwInkFaint).copy(alpha = 0.22f)

/** Scores run 0–10; missing counts as 0. */
fun scoreFraction(score: Double?): Float = ((score ?: 0.0) / 10.0).toFloat().coerceIn(0f, 1f)

// ── scores ───────────────────────────────────────────────────────────────────
@Composable
fun ScoreDial(fraction: Float, color: Color, size: Dp, label: String) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val w = this.size.width * 0.08f
            val arc = Size(this.size.width - w, this.size.height - w)
            val tl = Offset(w / 2, w / 2)
            drawArc(gwLine, 135f, 270f, false, tl, arc, style = Stroke(w, cap = StrokeCap.Round))
            drawArc(color, 135f, 270f * fraction, false, tl, arc, style = Stroke(w, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("%.1f".format(fraction * 10), color = gwInk, style = MaterialTheme.typography.displayMedium.copy(fontSize = (size.value / 4).sp))
            Text(label, color = gwInkFaint, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun ScorePill(score: Double?, label: String) {
    Text(
        (score?.let { "%.1f · ".format(it) } ?: "") + label,
        color = gwInk,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)).padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/** A labelled 0–10 bar. */
@Composable
fun MeterRow(label: String, value: Double, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = gwInkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(52.dp))
        Box(Modifier.weight(1f).height(5.dp).clip(CircleShape).background(gwLine)) {
            Box(Modifier.fillMaxWidth(scoreFraction(value)).height(5.dp).clip(CircleShape).background(color))
        }
        Text("%.1f".format(value), color = gwInkDim, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagFlow(tags: List<String>, color: Color) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        tags.forEach {
            Text("#$it", color = color, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clip(CircleShape).background(color.copy(alpha = 0.1f)).padding(horizontal = 10.dp, vertical = 5.dp))
        }
    }
}

@Composable
fun quoteCard(quote: Quote, tint: Color) {
    Column(Modifier.width(260.dp).glass(16.dp).padding(14.dp)) {
        quote.badge?.let { Eyebrow(it, when (QuoteBadge.parse(it)) { QuoteBadge.CONCERN, QuoteBadge.SKEPTICAL -> Tone.RED; else -> Tone.GREEN }) }
        Spacer(Modifier.height(6.dp))
        Text("“${quote.quote.orEmpty()}”", color = gwInk, style = MaterialTheme.typography.bodyMedium, maxLines = 6, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        Text("— ${quote.author ?: "anonymous"}", color = tint, style = MaterialTheme.typography.labelSmall)
        quote.note?.let { Text(it, color = gwInkFaint, style = MaterialTheme.typography.bodySmall) }
    }
}

// ── text helpers ─────────────────────────────────────────────────────────────
/** "just now", "5m ago", "3h ago", "2d ago"; "—" for a missing time. */
fun relativeTime(epochSeconds: Int?): String {
    if (epochSeconds == null) return "—"
    val s = (System.currentTimeMillis() / 1000 - epochSeconds).coerceAtLeast(0)
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60}m ago"
        s < 86_400 -> "${s / 3600}h ago"
        else -> "${s / 86_400}d ago"
    }
}

/** The short line over a card's title: the product, else the category. */
val Thread.kicker: String? get() = product ?: category

// ── feedback ─────────────────────────────────────────────────────────────────
@Composable
fun Toast(text: String, tone: Tone, modifier: Modifier = Modifier) {
    Row(
        modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)).background(gwPanel2).border(1.dp, tone.color().copy(alpha = 0.6f), RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(tone.color()))
        Spacer(Modifier.width(8.dp))
        Text(text, color = gwInk, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun EmptyState(title: String, message: String, accent: Color, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().glass(18.dp).padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = gwInk, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        Text(message, color = gwInkDim, style = MaterialTheme.typography.bodyMedium)
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(14.dp))
            GwButton(actionLabel, primary = true, accent = accent, onClick = onAction)
        }
    }
}

@Composable
fun ThreadSkeleton() {
    Row(Modifier.fillMaxWidth().glass(16.dp).padding(11.dp)) {
        Box(Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)).background(gwPanel2))
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(0.3f, 0.9f, 0.7f).forEach { Box(Modifier.fillMaxWidth(it).height(12.dp).clip(CircleShape).background(gwPanel2)) }
        }
    }
}

// ── images ───────────────────────────────────────────────────────────────────
/** Loads [url] through the API client (cached there); a plain panel until it arrives or when it fails. */
@Composable
fun RemoteImage(url: String?, api: ApiClient, modifier: Modifier = Modifier) {
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(url) { if (url != null) bitmap = api.image(url) }
    Box(modifier.background(gwPanel2)) {
        bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize()) }
    }
}
