package br.com.evdabex.symnsj;

/**
 * Indica o status de uma tabela que será recarregada.
 */
enum ReloadStatus{
    /**
     * Declared in transition order: PENDING, SCHEDULED, DONE.
     */
    PENDING,
    SCHEDULED,
    DONE
}
