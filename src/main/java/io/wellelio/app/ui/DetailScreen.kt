package io.wellelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.wellelio.app.data.AppState
import io.wellelio.app.generated.Thread

/**
 * Shows a spinner until the thread for threadId has loaded, then a padded list for it.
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
    var threadState by remember(threadId) { androidx.compose.runtime.mutableStateOf<Thread?>(null) }
    // Reset whenever the thread id changes.
    var pressState by remember(threadId) {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    // Unlike the two states above, these have no key, so they keep their values when the thread id
    // changes.
    var loadingPressState by remember { androidx.compose.runtime.mutableStateOf(false) }
    var questionState by remember { androidx.compose.runtime.mutableStateOf("") }
    var answerState by remember {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    var askingState by remember { androidx.compose.runtime.mutableStateOf(false) }
    var reanalyzingState by remember { androidx.compose.runtime.mutableStateOf(false) }
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Loads the thread for the current id.
    LaunchedEffect(threadId) { threadState = state.thread(threadId) }
    // Read into a local so the null check below smart-casts it; a delegated var can't be
    // smart-cast.
    val thread = threadState
    // Accent toned for the loaded thread, or the plain accent while loading.
    val tint = thread?.let { toneFor(it, accent) } ?: accent
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (thread == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The toned tint needs a loaded thread, so the spinner uses the plain accent.
                CircularProgressIndicator(color = accent)
            }
        } else {
            LazyColumn(
                contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
            }
        }
    }
}
