package meldaza.featdigital.io

fun localizeBanReportMainMessage(message: String, success: Boolean): String = TODO("issue 3")
