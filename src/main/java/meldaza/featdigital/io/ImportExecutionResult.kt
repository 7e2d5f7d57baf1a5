/*
 * Import run tallies, a cancellation flag, optional error text, and plan-limit state that defaults
 * to not reached.
 */
package meldaza.featdigital.io

internal data class ImportExecutionResult(
    val processed: Int,
    val imported: Int,
    val failed: Int,
    val total: Int,
    val cancelled: Boolean,
    val errorMessage: String? = null,
    val planLimitReached: Boolean = false,
    val planLimitRemaining: Int = 0,
)
