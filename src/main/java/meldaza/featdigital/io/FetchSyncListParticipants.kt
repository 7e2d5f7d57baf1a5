package meldaza.featdigital.io

suspend fun fetchSyncListParticipants(token: String): List<String>? = TODO("issue 3")
