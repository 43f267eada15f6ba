/*
 * Draws a Material 3 list row for the network at an index, with title, subtitle and click handler.
 */
package ru.draverio.executor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.draverio.executor.core.CatalogNetwork

// Renders one network row; clicking it opens that network.
internal class AccountsScreenItemContent(
    private val items: List<CatalogNetwork>,
    private val onOpen: (CatalogNetwork) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        ListItem(
            headlineContent = { AccountsScreenHeadline(item) },
            supportingContent = { AccountsScreenSupporting(item) },
            modifier = Modifier.clickable { onOpen(item) },
        )
    }
}
