/*
 * Pairs an account type and name, either of which may be null.
 */
package meldaza.featdigital.io.controllers

internal data class ContactSyncTarget(
    val accountType: String?,
    val accountName: String?
)
