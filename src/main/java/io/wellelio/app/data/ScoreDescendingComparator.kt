/*
 * Highest score first; a null score counts as 0.0, so it sorts after positive scores.
 */
package io.wellelio.app.data

import io.wellelio.app.generated.Thread
import kotlin.comparisons.compareValues

val ScoreDescendingComparator: Comparator<Thread> =
    Comparator { a, b -> compareValues(b.score ?: 0.0, a.score ?: 0.0) }
