/*
 * Describes a toast; defaults give a hidden, empty INFO message.
 */
package meldaza.featdigital.io

data class ToastState(val visible: Boolean = false, val message: String = "", val type: ToastType = ToastType.INFO)
