package io.wellelio.app.data

import io.wellelio.app.generated.Thread
import kotlin.comparisons.compareValues

// Most reply growth first.
val RepliesDeltaComparator: Comparator<Thread> =
    Comparator { a, b -> compareValues(b.repliesDelta, a.repliesDelta) }
