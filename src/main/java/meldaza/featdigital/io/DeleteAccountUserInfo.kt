/*
 * Holds account details as strings, plus a numeric plan id and plan name.
 */
package meldaza.featdigital.io

internal data class DeleteAccountUserInfo(
    val ids: String,
    val email: String,
    val signinType: String,
    val accountStatus: String,
    val created: String,
    val lastAccess: String,
    val planId: Int,
    val planName: String,
)
