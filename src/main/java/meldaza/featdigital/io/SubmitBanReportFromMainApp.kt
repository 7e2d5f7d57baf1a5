package meldaza.featdigital.io

suspend fun submitBanReportFromMainApp(token: String, number: String, reportType: String, description: String): Pair<Boolean, String> = TODO("issue 3")
