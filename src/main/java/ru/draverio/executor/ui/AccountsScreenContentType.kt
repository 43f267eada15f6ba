/*
 * Turns a per-network content-type lambda into an index lookup.
 */
package ru.draverio.executor.ui

import ru.draverio.executor.core.CatalogNetwork

// Maps a list index to the content type of the network at that position.
internal class AccountsScreenContentType(
    private val contentType: (CatalogNetwork) -> Any?,
    private val items: List<CatalogNetwork>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
