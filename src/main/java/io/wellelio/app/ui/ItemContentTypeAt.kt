/*
 * Maps a list index to its Thread's content type through the supplied function.
 */
package io.wellelio.app.ui

import io.wellelio.app.generated.Thread

class ItemContentTypeAt(private val contentType: (Thread) -> Any?, private val items: List<Thread>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
