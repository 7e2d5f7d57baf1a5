/*
 * Orders options by label.
 */
package meldaza.featdigital.io

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sorts SyncTargetOption labels case-insensitively.
 */
class SyncTargetOptionComparator : Comparator<SyncTargetOption> {
    override fun compare(a: SyncTargetOption, b: SyncTargetOption): Int {
        // Both labels are lowercased first, so "apple" sorts before "Banana" and labels that
        // differ only in case compare as 0.
        return compareValues(a.label.lowercase(), b.label.lowercase())
    }
}
