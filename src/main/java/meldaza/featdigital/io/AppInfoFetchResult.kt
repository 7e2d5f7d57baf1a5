/*
 * Pairs optional app info with a flag marking a communication error.
 */
package meldaza.featdigital.io

internal data class AppInfoFetchResult(
    val appInfo: AppInfoResult? = null,
    val communicationError: Boolean = false
)
