/*
 * Closed set of navigation destinations: Thread and Topic carry arguments, while Brief and Ask
 * carry none.
 */
package io.wellelio.app

sealed interface Route {
    data class Thread(val id: String) : Route
    data class Topic(val title: String, val tag: String? = null, val maker: String? = null) : Route
    data object Brief : Route
    data object Ask : Route
}
