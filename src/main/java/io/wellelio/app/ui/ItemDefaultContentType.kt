/*
 * Content-type function that ignores its argument and always returns null.
 */
package io.wellelio.app.ui

object ItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
