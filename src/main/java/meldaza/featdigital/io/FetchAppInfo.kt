package meldaza.featdigital.io

internal suspend fun fetchAppInfo(): AppInfoFetchResult = TODO("issue 3")
