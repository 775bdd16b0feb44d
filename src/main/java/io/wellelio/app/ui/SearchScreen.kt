package io.wellelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread
import kotlinx.coroutines.delay

// ── search ───────────────────────────────────────────────────────────

@Composable
fun SearchScreen(
    state: AppState,
    accent: Color,
    onOpenThread: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // The query a result list belongs to, so "No matches" names what was actually searched.
    var found by remember { mutableStateOf<Pair<String, List<Thread>>?>(null) }
    var searching by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Restarting on every keystroke cancels the pending call, so only a query left alone for
    // 300 ms reaches the server.
    LaunchedEffect(query) {
        val q = query.trim()
        searching = false
        if (q.length < 2) {
            found = null
            return@LaunchedEffect
        }
        delay(300)
        searching = true
        found = q to state.search(q)
        searching = false
    }
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("Search the wire") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = if (searching) {
                { CircularProgressIndicator(Modifier.size(18.dp), color = accent, strokeWidth = 2.dp) }
            } else {
                null
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            // The search already runs as the user types; the key only puts the keyboard away.
            keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
            shape = MaterialTheme.shapes.large,
            colors = screenFieldColors(accent),
        )
        Spacer(Modifier.height(12.dp))
        val results = found?.second
        when {
            results == null -> Unit
            results.isEmpty() -> Text("No matches for “${found?.first}”", color = gwInkDim, style = MaterialTheme.typography.bodyMedium)
            else -> {
                Text(
                    if (results.size == 1) "1 result" else "${results.size} results",
                    color = gwInkDim,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(
                        results.size,
                        key = ItemKeyAt({ it.threadId }, results),
                        contentType = ItemContentTypeAt(ItemDefaultContentType, results),
                    ) { i ->
                        FeedCard(results[i], state, accent, onOpenThread)
                    }
                }
            }
        }
    }
}

/** Text field colours on the dark panels; shared by the search, settings and ask fields. */
@Composable
internal fun screenFieldColors(accent: Color): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = gwInk,
    unfocusedTextColor = gwInk,
    focusedContainerColor = gwPanel.copy(alpha = 0.7f),
    unfocusedContainerColor = gwPanel.copy(alpha = 0.7f),
    cursorColor = accent,
    focusedBorderColor = accent,
    unfocusedBorderColor = gwLine,
    focusedLabelColor = accent,
    unfocusedLabelColor = gwInkDim,
    focusedPlaceholderColor = gwInkFaint,
    unfocusedPlaceholderColor = gwInkFaint,
    focusedLeadingIconColor = gwInkDim,
    unfocusedLeadingIconColor = gwInkDim,
)
