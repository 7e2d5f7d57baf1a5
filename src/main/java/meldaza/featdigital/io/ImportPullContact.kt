/*
 * One pulled contact with a numeric id, number, name and type label.
 */
package meldaza.featdigital.io

internal data class ImportPullContact(
    val id: Int,
    val number: String,
    val name: String,
    val type: String,
)
