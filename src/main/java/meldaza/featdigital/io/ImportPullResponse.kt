/*
 * A page of contacts with a paging cursor, a more-pages flag and nullable quota and count figures.
 */
package meldaza.featdigital.io

internal data class ImportPullResponse(
    val contacts: List<ImportPullContact>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val quotaRemaining: Int?,
    val quotaPullLimit: Int?,
    val availableContacts: Int?,
    val totalContacts: Int?,
)
