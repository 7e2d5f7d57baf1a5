/*
 * Immutable value holding one contact, whose import id and type may be null.
 */
package meldaza.featdigital.io

data class AgendaMarkedContact(
    val rawContactId: Long,
    val name: String,
    val number: String,
    val origin: String,
    val importContactId: String?,
    val importContactType: String?
)
