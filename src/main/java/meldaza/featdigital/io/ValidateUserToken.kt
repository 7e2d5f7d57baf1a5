package meldaza.featdigital.io

internal suspend fun validateUserToken(token: String): TokenValidationResult = TODO("issue 3")
