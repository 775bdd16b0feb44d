package io.wellelio.app.data

/** API request failure with its status code. */
class ApiException(val status: Int, override val message: String) : Exception(message)
