/*
 * Accounts tab: the catalog's networks as a list; picking one opens its sign-in page in the web
 * view through onAddPick.
 */
package ru.draverio.executor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.draverio.executor.core.CatalogNetwork
import ru.draverio.executor.core.tr
import ru.draverio.executor.ui.theme.BrandMuted

@Composable
fun AccountsScreen(
    networks: List<CatalogNetwork>,
    onAddPick: (String) -> Unit,
    onBack: () -> Unit,
    error: String?,
) {
    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("accounts_title", "Аккаунты"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text(tr("accounts_back", "Назад")) }
        }
        Text(
            tr("accounts_hint", "Войдите в соцсети, с которыми будете работать. Сессия хранится в приложении (не в Chrome телефона)."),
            style = MaterialTheme.typography.bodySmall,
            color = BrandMuted,
        )
        if (networks.isEmpty()) {
            Text(tr("accounts_loading", "Загружаем список сетей… Подождите пару секунд и откройте «Аккаунты» снова."))
        }
        if (!error.isNullOrBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        val content = AccountsScreenItemContent(networks) { onAddPick(it.id) }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(
                count = networks.size,
                key = AccountsScreenItemKey({ it.id }, networks),
                contentType = AccountsScreenContentType({ "network" }, networks),
            ) { index -> with(content) { invoke(index) } }
        }
    }
}

@Composable
internal fun AccountsScreenHeadline(item: CatalogNetwork) {
    Text(item.label)
}

@Composable
internal fun AccountsScreenSupporting(item: CatalogNetwork) {
    Text(item.mobileNote ?: tr("accounts_open", "Открыть вход"), color = BrandMuted)
}
