/*
 * Immutable catalog entry for a network: its actions, login URL and optional mobile note.
 */
package ru.draverio.executor.core

data class CatalogNetwork(
    val id: String,
    val label: String,
    val actions: List<CatalogAction>,
    val loginUrl: String,
    /** Необязательная пометка для мобильного режима. */
    val mobileNote: String? = null,
)
