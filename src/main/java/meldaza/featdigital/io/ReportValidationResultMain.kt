/*
 * Carries a report validation outcome plus optional number and description error messages.
 */
package meldaza.featdigital.io

internal data class ReportValidationResultMain(
    val isValid: Boolean,
    val numberError: String?,
    val descriptionError: String?,
)
