package io.wellelio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.data.AskTurn
import kotlinx.coroutines.launch

// ── ask the radar ────────────────────────────────────────────────────

@Composable
fun AskScreen(
    state: AppState,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    var question by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val turns = state.askTurns
    val waiting = state.asking && turns.lastOrNull()?.answer == null
    val listState = rememberLazyListState()
    // Keeps the newest turn (and then its answer) in view.
    LaunchedEffect(turns.size, waiting) {
        if (turns.isNotEmpty()) listState.animateScrollToItem(if (waiting) turns.size else turns.size - 1)
    }
    val send = {
        val q = question.trim()
        if (q.isNotEmpty()) {
            question = ""
            scope.launch { state.askRadar(q) }
        }
    }
    Column(modifier.fillMaxSize().padding(16.dp)) {
        Text("Ask the radar", color = gwInk, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text("Answers come from what the wire has tracked.", color = gwInkDim, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(turns, key = { it.id }) { turn -> TurnView(turn, accent) }
            if (waiting) {
                item { CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("Ask about anything on the wire") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                shape = MaterialTheme.shapes.large,
                colors = screenFieldColors(accent),
            )
            Spacer(Modifier.width(8.dp))
            GwIconButton(accent = accent, enabled = question.isNotBlank(), onClick = { send() }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = gwBg)
            }
        }
    }
}

/** The question on the right, its answer (or the failure) below it on the left. */
@Composable
private fun TurnView(turn: AskTurn, accent: Color) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            turn.question,
            modifier = Modifier
                .align(Alignment.End)
                .clip(RoundedCornerShape(14.dp))
                .background(accent.copy(alpha = 0.16f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = gwInk,
            style = MaterialTheme.typography.bodyLarge,
        )
        turn.answer?.let { answer ->
            Column(Modifier.fillMaxWidth().glass(14.dp).padding(12.dp)) {
                if (turn.failed) {
                    Text("failed", color = gwRed, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(4.dp))
                }
                Text(answer, color = if (turn.failed) gwRed else gwInk, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
