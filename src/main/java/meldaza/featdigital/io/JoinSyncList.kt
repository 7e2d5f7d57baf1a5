package meldaza.featdigital.io

internal suspend fun joinSyncList(token: String): JoinResult = TODO("issue 3")
