package io.wellelio.app.ui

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.wellelio.app.R
import io.wellelio.app.data.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Question input row with its send button, followed by the answer text once one is available.
@Composable
private fun DetailContent(
    tint: Color,
    scope: CoroutineScope,
    state: AppState,
    threadId: String,
    question: MutableState<String>,
    asking: MutableState<Boolean>,
    answer: MutableState<String?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = question.value,
            onValueChange = { question.value = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.gw_ask_placeholder)) },
            shape = CircleShape,
            colors = TextFieldDefaults.colors(
                focusedTextColor = GwInk,
                unfocusedTextColor = GwInk,
                focusedContainerColor = GwBg2,
                unfocusedContainerColor = GwBg2,
                cursorColor = tint,
                focusedIndicatorColor = tint,
                unfocusedIndicatorColor = Color.White.copy(alpha = 0.10f),
            ),
            // The keyboard's Send action asks the question just like the button does.
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = {
                val q = question.value.trim()
                if (q.isNotEmpty() && !asking.value) {
                    // Same rule as the button: only a non-blank trimmed question is sent, and
                    // never while another ask is in flight.
                    asking.value = true
                    scope.launch { askBackend(state, threadId, q, answer, asking) }
                }
            }),
        )
        Spacer(Modifier.width(8.dp))
        // The trailing Unit gives this lambda the () -> Unit type that onClick takes.
        val submit = {
            val q = question.value.trim()
            if (q.isNotEmpty() && !asking.value) {
                // Set before launching, so a second tap or Send that arrives before the coroutine
                // runs fails the asking check and starts no duplicate request.
                asking.value = true
                scope.launch { askBackend(state, threadId, q, answer, asking) }
            }
            Unit
        }
        // The button stays enabled even while asking; the asking check inside submit is what
        // blocks repeated sends.
        GwIconButton(enabled = true, color = tint, onClick = submit) {
            // While asking is true, a spinner takes the icon's place.
            if (asking.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = GwBg,
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Send,
                    contentDescription = "Ask",
                    modifier = Modifier.size(15.dp),
                    tint = GwBg,
                )
            }
        }
    }
    // A null answer shows nothing, not even the spacer; an empty string still adds the gap and an
    // empty Text.
    answer.value?.let {
        Spacer(Modifier.height(10.dp))
        Text(
            it,
            style = MaterialTheme.typography.bodyMedium,
            color = GwInkDim,
        )
    }
}
