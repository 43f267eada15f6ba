/*
 * Turns a per-network key lambda into an index lookup.
 */
package ru.draverio.executor.ui

import ru.draverio.executor.core.CatalogNetwork

// Maps a list index to the stable key of the network at that position.
internal class AccountsScreenItemKey(
    private val key: (CatalogNetwork) -> Any,
    private val items: List<CatalogNetwork>,
) : (Int) -> Any {
    /**
     * Indexes outside items throw IndexOutOfBoundsException from List.get.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
