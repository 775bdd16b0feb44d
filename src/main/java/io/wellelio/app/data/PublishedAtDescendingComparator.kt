/*
 * Newest threads first; a null publishedAt counts as zero, so it sorts after positive timestamps.
 */
package io.wellelio.app.data

import io.wellelio.app.generated.Thread
import kotlin.comparisons.compareValues

val PublishedAtDescendingComparator: Comparator<Thread> =
    Comparator { a, b -> compareValues(b.publishedAt ?: 0, a.publishedAt ?: 0) }
