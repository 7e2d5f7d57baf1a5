package meldaza.featdigital.io

/**
 * GET auth/validate: 2xx is a valid token, 401/403 an invalid one; any other answer or a failed call
 * is a communication error.
 */
internal suspend fun validateUserToken(token: String): TokenValidationResult =
    when (callBackendApi("auth/validate", token)?.first) {
        in 200..299 -> TokenValidationResult(isValid = true)
        // Only these two statuses mark the token invalid without a communication error; a null
        // status falls through to else.
        401, 403 -> TokenValidationResult(isValid = false)
        else -> TokenValidationResult(isValid = false, communicationError = true)
    }
