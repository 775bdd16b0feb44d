package io.wellelio.app.ui

import io.wellelio.app.generated.Thread

// Opens the captured thread through onOpen.
internal class OpenThreadActionOther(
    private val onOpen: (String) -> Unit,
    private val thread: Thread,
) : Function0<Unit> {
    /**
     * Lets this action be passed wherever a () -> Unit is expected.
     */
    override fun invoke() = openThread()

    fun openThread(): Unit = onOpen(thread.threadId)
}
