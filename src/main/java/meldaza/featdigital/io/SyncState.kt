package meldaza.featdigital.io

/**
 * OPEN_TO_JOIN and NO_LIST both hide the position, but only NO_LIST means there is no list at all.
 */
internal enum class SyncState {
    /** Carregando lista (primeiro sync). */
    LOADING,
    /** Aberto para qualquer um entrar. Neste estado a lista (e "Sua posição") não aparece. */
    OPEN_TO_JOIN,
    /** Já entrou na lista, aguardando ser liberado. */
    WAITING,
    /** Na lista e marcado como liberado. */
    RELEASED,
    /** Sem lista. UI deve mostrar vazio e não "liberado". */
    NO_LIST,
}
