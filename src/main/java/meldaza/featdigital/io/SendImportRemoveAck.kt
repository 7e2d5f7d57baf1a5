package meldaza.featdigital.io

suspend fun sendImportRemoveAck(token: String, importId: Int): Boolean = TODO("issue 4")
