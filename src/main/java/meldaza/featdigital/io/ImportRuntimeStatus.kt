package meldaza.featdigital.io

/**
 * Every field has a default, so ImportRuntimeStatus() is an idle state with zero counts and empty
 * message.
 */
internal data class ImportRuntimeStatus(
    val startedAt: Long = 0L,
    val running: Boolean = false,
    val finished: Boolean = false,
    val cancelled: Boolean = false,
    val interrupted: Boolean = false,
    val processed: Int = 0,
    val total: Int = 0,
    val imported: Int = 0,
    val failed: Int = 0,
    val message: String = "",
    val finishedAt: Long = 0L,
    val finishConsumed: Boolean = false,
    val planLimitReached: Boolean = false,
    val planLimitRemaining: Int = 0
)
