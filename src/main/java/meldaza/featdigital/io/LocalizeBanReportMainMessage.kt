package meldaza.featdigital.io

/**
 * Maps the report endpoint's codes to Portuguese; unknown codes get a generic text for the outcome.
 */
fun localizeBanReportMainMessage(message: String, success: Boolean): String = when (message) {
    "REPORT_SUBMITTED" -> "Denúncia enviada. Obrigado por avisar!"
    "ALREADY_REPORTED" -> "Você já denunciou este contato."
    "CONTACT_NOT_FOUND" -> "Contato não encontrado."
    "CANNOT_REPORT_SELF" -> "Você não pode denunciar o seu próprio número."
    else -> if (success) "Denúncia enviada." else "Não foi possível enviar a denúncia. Tente novamente."
}
