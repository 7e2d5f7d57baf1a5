package meldaza.featdigital.io

internal suspend fun pullImportContacts(token: String, cursor: String?): ImportPullResponse? = TODO("issue 3")
