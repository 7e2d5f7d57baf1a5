/*
 * Token check outcome, with a communication-error flag that defaults false.
 */
package meldaza.featdigital.io

internal data class TokenValidationResult(
    val isValid: Boolean,
    val communicationError: Boolean = false
)
