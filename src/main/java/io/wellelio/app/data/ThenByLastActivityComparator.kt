package io.wellelio.app.data

import io.wellelio.app.generated.Thread
import kotlin.comparisons.compareValues

// Breaks ties with the most recent activity first.
fun Comparator<Thread>.thenByLastActivity(): Comparator<Thread> {
    val primary = this
    // Only a primary tie (0) consults lastActivityAt; null counts as 0.
    return Comparator { a, b ->
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.lastActivityAt ?: 0, a.lastActivityAt ?: 0)
    }
}
