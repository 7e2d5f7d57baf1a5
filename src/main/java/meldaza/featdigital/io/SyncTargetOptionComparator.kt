package meldaza.featdigital.io

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sorts SyncTargetOption labels case-insensitively; any other type throws ClassCastException.
 */
class SyncTargetOptionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aValue = (a as SyncTargetOption).label
        val bValue = (b as SyncTargetOption).label

        // Lowercasing both labels makes "alpha" and "Alpha" compare equal.
        return compareValues(aValue.lowercase(), bValue.lowercase())
    }
}
