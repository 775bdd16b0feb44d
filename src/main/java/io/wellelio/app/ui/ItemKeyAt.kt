/*
 * Maps a list index to its Thread's key through the supplied key function.
 */
package io.wellelio.app.ui

import io.wellelio.app.generated.Thread

class ItemKeyAt(private val key: (Thread) -> Any, private val items: List<Thread>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
