package meldaza.featdigital.io

suspend fun updateUserProfile(token: String, newName: String, newNumber: String): String = TODO("issue 3")
