/*
 * Immutable record of a contact with id, name, number, type and action.
 */
package meldaza.featdigital.io.controllers

internal data class FcmImportContact(
    val id: Int,
    val name: String,
    val number: String,
    val type: String,
    val action: String
)
