package io.wellelio.app.data

/** One Ask question and answer turn. */
data class AskTurn(val id: Int, val question: String, val answer: String? = null, val failed: Boolean = false)
