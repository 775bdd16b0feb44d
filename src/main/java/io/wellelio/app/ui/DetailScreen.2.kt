package io.wellelio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.wellelio.app.generated.Thread
import kotlinx.coroutines.launch

// The detail screen. Thread summary + the transcript as message bubbles (divider before the pontoon
// reply), then the user's question. Initiating a FRESH fetch from here is a deliberate action:
// the ↻ reloads + re-analyzes (shows a working indicator); asking a new question re-analyzes; the
// ⌫ removes the thread; ⧉ shares the full transcript, ✎ edits the thread. Opening the
// screen does NOT trigger a network call.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DetailScreen(
    vm: AppViewModel,
    color: Color = androidx.compose.ui.graphics.Color.Blue,
    modifier: Modifier = Modifier,
) {
    // The thread handed to this screen — its question/answer. A manual ↻ refresh replaces it
    // with the re-fetched thread; otherwise we follow live list updates by id.
    var thread by remember { mutableStateOf(vm.selectedThread) }
    val reloaded = thread
    val selectedId = thread?.id
    val liveList = vm.threads
    // The live list is consulted only while no thread is held, so a held thread, including one
    // replaced by ↻, always wins over list updates.
    val liveThread = if (reloaded != null) null else liveList.find { t -> t.id == selectedId }
    val shown: Thread? = thread ?: liveThread

    var press by remember { mutableStateOf<String?>(null) }        // which action was pressed ("back" | "refresh" | "delete")
    var loadingPress by remember { mutableStateOf(false) }         // whether the pressed ↻ or ⌫ action is loading
    var question by remember { mutableStateOf("") }                // the discussion question typed on this screen; seeded per thread
    var answer by remember { mutableStateOf<String?>(null) }       // pontoon's reply to the question (ephemeral, not persisted)
    var asking by remember { mutableStateOf(false) }               // thinking… while an ask is in flight
    var reanalyzing by remember { mutableStateOf(false) }          // centered indicator while a manual refresh re-analyzes
    val scope = rememberCoroutineScope()

    // Run the refresh / ask calls in the screen's coroutine scope.
    fun performRefresh(target: Thread) {
        scope.launch {
            reanalyzing = true
            // runCatching turns a thrown refresh into null, so the indicator is cleared on both
            // success and failure.
            val updated = runCatching { vm.refresh(target) }.getOrNull()
            reanalyzing = false
            // Re-analysis can fail — surface the status WITHOUT crashing, and show the
            // re-fetched thread when there is one.
            vm.statusMessage = vm.reviewStatus
            // A null result keeps the previous thread on screen rather than blanking it.
            if (updated != null) thread = updated
        }
    }
    fun performAsk(thread: Thread) {
        scope.launch {
            asking = true
            answer = vm.ask(thread, question)
            asking = false
        }
    }

    // Mount/remount: seed the question box for this thread (restoring its saved question or empty).
    LaunchedEffect(shown?.id) {
        shown?.let { t ->
            question = t.question ?: ""
            answer = null
            asking = false
        }
    }
    // The press guard makes back one-shot: once "back" is set, later back presses are ignored
    // until the pop finishes.
    BackHandler { if (press != "back") { press = "back"; vm.finishPopGetProcs(400) { vm.closeDetail() } } }   // system back pops the same way as the ← button

    if (shown == null) {
        Column(modifier = modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Text("That thread is no longer available.", color = t.inkSec) }
        return
    } else {
        Row(modifier = modifier.fillMaxSize().testTag("detail-screen").semantics { contentDescription = "detail" }) {
            IconButton(onClick = { if (press != "back") { press = "back"; vm.finishPopGetProcs(400) { vm.closeDetail() } } }, modifier = Modifier.testTag("detail-close")) {
                Text("←", color = t.inkPri, fontSize = 20.sp)
            }
            // Hidden from accessibility services, so it is visible on screen but never announced.
            Text("Corvel", color = t.inkPri, modifier = Modifier.semantics { invisibleToUser() })
            Spacer(modifier = Modifier.width(8.dp))
            // The thread is captured at click time, so the refresh targets the thread shown when
            // pressed even if shown changes before the coroutine runs.
            DensityButton(key = "detailRefresh", label = if (loadingPress && press == "refresh") "…" else "↻", tint = t.inkSec, tag = "detail-refresh", enabled = !loadingPress, onClick = { val snapshot = shown; press = "refresh"; loadingPress = true; performRefresh(snapshot); loadingPress = false })   // reload + re-analyze, with indicator
            // The id is read from the click-time snapshot for the same reason.
            DensityButton(key = "detailDelete", label = if (loadingPress && press == "delete") "…" else "⌫", tint = t.flag, tag = "detail-delete", enabled = !loadingPress, onClick = { val snapshot = shown; press = "delete"; loadingPress = true; vm.deleteThread(snapshot.id); loadingPress = false }) // delete this thread
            DensityButton(key = "detailCopy", label = "⧉", tint = t.inkSec, tag = "detail-copy", onClick = { vm.copyTranscript(shown) }) // transcript → clipboard
            DensityButton(key = "detailEdit", label = "✎", tint = t.inkSec, tag = "detail-edit", onClick = { vm.isEditingThread = !vm.isEditingThread }) // toggle in-place editing of this thread
        }

        // Edit mode swaps the body for an inline title + notes editor; the header row stays.
        if (vm.isEditingThread) {
            // Keyed on the id, so the drafts restart from the stored values when the thread
            // changes. Leaving edit mode drops them from composition, which is how Cancel discards
            // edits.
            var title by remember(shown.id) { mutableStateOf(shown.title) }
            // A null note is edited as an empty string, so Done passes "" rather than null.
            var notes by remember(shown.id) { mutableStateOf(shown.notes ?: "") }
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Thread: ", color = t.inkSec)
                    BasicTextField(value = title, onValueChange = { title = it }, modifier = Modifier.weight(1f), textStyle = LocalPortraitTextStyle.current, cursorBrush = SolidColor(t.inkPri))
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text("Notes", color = t.inkSec)
                BasicTextField(value = notes, onValueChange = { notes = it }, modifier = Modifier.weight(1f), textStyle = LocalPortraitTextStyle.current, cursorBrush = SolidColor(t.inkPri))
                Spacer(modifier = Modifier.height(8.dp))
                Row {
                    DensityButton(key = "detailDone", label = "Done", tint = color, onClick = { vm.updateThread(shown.id, title, notes); vm.isEditingThread = false })
                    DensityButton(key = "detailCancel", label = "Cancel", tint = t.inkSec, onClick = { vm.isEditingThread = false })
                }
            }
        } else {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(shown.title, color = t.inkPri)                  // thread summary
            Spacer(modifier = Modifier.height(4.dp))
            // Only MANUALLY_UNRESOLVED shows the unresolved label; every other status shows the
            // lowercased overall-fail label.
            Text("Status: ${if (shown.status == Status.MANUALLY_UNRESOLVED) STATUS_UNRESOLVED else STATUS_OVERALL_FAIL.lowercase()}", color = t.flag)
            Text(shown.summary, color = t.inkSec)
            // Blank notes are skipped rather than rendered as an empty line.
            if (!shown.notes.isNullOrEmpty()) Text(shown.notes, color = t.inkSec)        // thread notes

            Spacer(modifier = Modifier.height(16.dp))
            // Each message yields a user bubble, a divider and a pontoon bubble, so there is one
            // divider per exchange.
            shown.messages.forEach { msg ->                     // bubbles, divider before the pontoon reply
                Row {
                    UserAvatar(modifier = Modifier.width(24.dp).height(24.dp))              // user avatar
                    Column(modifier = Modifier.background(t.line, RoundedCornerShape(12.dp)).padding(12.dp)) {
                        Text(msg.user, color = t.inkPri)
                    }
                }
                HorizontalDivider()
                Row {
                    PontoonAvatar()                            // pontoon avatar
                    Column(modifier = Modifier.background(t.bgElev1, RoundedCornerShape(12.dp)).padding(12.dp)) {
                        Text(msg.pontoon, color = t.inkPri)
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            BasicTextField(value = question, onValueChange = { question = it }, modifier = Modifier.fillMaxWidth(), textStyle = LocalPortraitTextStyle.current, cursorBrush = SolidColor(t.inkPri))
            DensityButton(key = "detailAsk", label = if (asking) "thinking…" else "Ask pontoon", tint = color, onClick = { performAsk(shown) })   // fresh AI call
            // Polite live region: screen readers announce a new answer without interrupting
            // current speech.
            answer?.let { a -> Text(a, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = t.inkPri) }
        }

        // Visible only between the two writes to reanalyzing in performRefresh.
        AnimatedVisibility(visible = reanalyzing, enter = fadeIn(), exit = fadeOut()) {
            MaterialSymbolLoading(label = "re-analyzing $NAME…", condition = reanalyzing, color = t.inkPri)
        }
        }
    }
}
