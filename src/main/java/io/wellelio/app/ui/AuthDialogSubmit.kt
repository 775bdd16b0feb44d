package io.wellelio.app.ui

import io.wellelio.app.data.AppState

// Signs in or signs up depending on the dialog mode, then closes the dialog on success.
internal suspend fun authDialogSubmit(
    state: AppState,
    onDismiss: () -> Unit,
    mode: String,
    email: String,
    password: String,
    name: String,
    setWorking: (Boolean) -> Unit,
) {
    // Any mode other than exactly "sign in" signs up.
    val ok = if (mode == "sign in") state.signIn(email, password) else state.signUp(name, email, password)
    // Cleared whichever way it went; a failed attempt leaves the dialog open.
    setWorking(false)
    if (ok) onDismiss()
}
