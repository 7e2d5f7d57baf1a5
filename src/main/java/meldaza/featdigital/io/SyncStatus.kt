/*
 * Carries batch, list and import state; count defaults null, completion false.
 */
package meldaza.featdigital.io

data class SyncStatus(
    val isBatchOpen: Boolean,
    val isInList: Boolean,
    val userBatchStatus: String,
    val availableContactsToImport: Int? = null,
    val isImportDone: Boolean = false
)
