/*
 * Carries a version string and the URL to download it from.
 */
package meldaza.featdigital.io

internal data class AppInfoResult(
    val version: String,
    val downloadUrl: String
)
