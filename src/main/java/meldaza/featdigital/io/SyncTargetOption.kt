package meldaza.featdigital.io

/** Uma conta de contatos do aparelho (ou o próprio aparelho) onde os contatos importados são salvos. */
data class SyncTargetOption(val id: String, val label: String)
