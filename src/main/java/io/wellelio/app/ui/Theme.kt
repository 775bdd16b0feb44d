package io.wellelio.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.wellelio.app.generated.Tokens
import io.wellelio.app.generated.Tone

// ── palette (Tokens.Hex) ─────────────────────────────────────────────────────
val gwBg = Color(Tokens.Hex.BG)
val gwBg2 = Color(Tokens.Hex.BG2)
val gwPanel = Color(Tokens.Hex.PANEL)
val gwPanel2 = Color(Tokens.Hex.PANEL2)
val gwLine = Color(Tokens.Hex.LINE)
val gwInk = Color(Tokens.Hex.INK)
val gwInkDim = Color(Tokens.Hex.INKDIM)
val gwInkFaint = Color(Tokens.Hex.INKFAINT)
val gwAmber = Color(Tokens.Hex.AMBER)
val gwGreen = Color(Tokens.Hex.GREEN)
val gwRed = Color(Tokens.Hex.RED)
val gwBlue = Color(Tokens.Hex.BLUE)

fun accentColor(accent: Tokens.Accent): Color = Color(accent.accent)

fun Tone.color(): Color = when (this) {
    Tone.GREEN -> gwGreen
    Tone.AMBER -> gwAmber
    Tone.BLUE -> gwBlue
    Tone.RED -> gwRed
}

/** Translucent rounded panel with a hairline border; callers pad after it. */
fun Modifier.glass(corner: Dp = 16.dp): Modifier {
    val shape = RoundedCornerShape(corner)
    return clip(shape).background(gwPanel.copy(alpha = 0.82f)).border(1.dp, gwLine, shape)
}

// ── theme ────────────────────────────────────────────────────────────────────
@Composable
fun WelleLioTheme(accent: Tokens.Accent, content: @Composable () -> Unit) {
    val a = accentColor(accent)
    val serif = TextStyle(fontFamily = FontFamily.Serif, color = gwInk)
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = a, onPrimary = gwBg, secondary = Color(accent.accentDeep),
            background = gwBg, onBackground = gwInk, surface = gwPanel, onSurface = gwInk,
            surfaceVariant = gwPanel2, onSurfaceVariant = gwInkDim, outline = gwLine, error = gwRed,
        ),
        typography = Typography(
            // Headlines are set in a serif, like a news desk.
            displayLarge = serif.copy(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.SemiBold),
            displayMedium = serif.copy(fontSize = 23.sp, lineHeight = 29.sp, fontWeight = FontWeight.SemiBold),
            headlineSmall = serif.copy(fontSize = 21.sp, lineHeight = 27.sp),
        ),
        content = content,
    )
}

/**
 * The app background. With [ambient] on, an accent glow drifts slowly behind the content;
 * off, the plain background colour.
 */
@Composable
fun AuroraBackground(accent: Color, ambient: Boolean, content: @Composable () -> Unit) {
    var glow = Modifier.fillMaxSize().background(gwBg)
    if (ambient) {
        val drift by rememberInfiniteTransition(label = "aurora").animateFloat(
            0f, 1f, infiniteRepeatable(tween(14_000, easing = LinearEasing), RepeatMode.Reverse), label = "drift",
        )
        glow = glow.drawBehind {
            val center = Offset(size.width * (0.2f + 0.6f * drift), size.height * 0.12f)
            drawRect(Brush.radialGradient(listOf(accent.copy(alpha = 0.16f), Color.Transparent), center, size.maxDimension * 0.6f))
        }
    }
    Box(glow) { content() }
}
