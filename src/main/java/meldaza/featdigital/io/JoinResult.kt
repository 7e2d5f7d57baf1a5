/*
 * Carries a join's success flag, status text and optional batch id.
 */
package meldaza.featdigital.io

internal data class JoinResult(
    val success: Boolean,
    val status: String,
    val batchId: Int? = null
)
