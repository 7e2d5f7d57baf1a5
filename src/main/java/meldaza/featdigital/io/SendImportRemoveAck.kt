package meldaza.featdigital.io

import meldaza.featdigital.io.controllers.sendImportAck

/**
 * Tells the server that the imported contact was removed from the agenda (the service's "remove" ack).
 */
suspend fun sendImportRemoveAck(token: String, importId: Int): Boolean = sendImportAck(token, importId, "remove")
