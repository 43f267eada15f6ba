/*
 * Draws the main work screen, which keeps no state of its own: every value it shows arrives as a
 * parameter and every tap leaves through a callback. The caller must therefore recompose it with
 * new values after handling onNetwork, onAction, onAutoNext or onLang. From top to bottom the
 * panel holds a header, a session earnings card, a language picker, a network and action picker,
 * start and stop buttons, an optional error card and a footer row. The chips mark themselves
 * selected by matching ids against networkId, actionId and appLang(), and their labels come from
 * the private RowScope helpers at the end.
 */
package ru.draverio.executor.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.draverio.executor.BuildConfig
import ru.draverio.executor.core.AppLang
import ru.draverio.executor.core.CatalogAction
import ru.draverio.executor.core.CatalogNetwork
import ru.draverio.executor.core.appLang
import ru.draverio.executor.core.tr
import ru.draverio.executor.ui.theme.BrandMuted
import ru.draverio.executor.ui.theme.BrandOk
import ru.draverio.executor.ui.theme.BrandSurface2

@Composable
fun WorkPanel(
    networks: List<CatalogNetwork>,
    networkId: String,
    actionId: String,
    hud: String,
    subtitle: String?,
    earned: Double,
    paidCount: Int,
    autoNext: Boolean,
    busy: Boolean,
    error: String?,
    onNetwork: (String) -> Unit,
    onAction: (String) -> Unit,
    onAutoNext: (Boolean) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onAccounts: () -> Unit,
    onLogout: () -> Unit,
    onUpdate: () -> Unit,
    onReport: () -> Unit,
    onLang: (String) -> Unit,
) {
    // The selected catalog entry is looked up by id. If nothing matches, for example with an empty
    // list or a stale networkId, net is null: the mobile note and the action chips then disappear,
    // while the network chips still show.
    val net = networks.find { it.id == networkId }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) column takes all spare width, which pushes the Surface and the
            // accounts button to the right edge.
            Column(Modifier.weight(1f)) {
                Text("DraveRio", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                // A null or blank subtitle drops the line entirely, so the title is not followed
                // by an empty gap.
                if (!subtitle.isNullOrBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = BrandMuted)
            }
            Surface(color = BrandSurface2, shape = RoundedCornerShape(50)) {
                Text("v${BuildConfig.VERSION_NAME}", Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelSmall, color = BrandMuted)
            }
            TextButton(onClick = onAccounts) { Text("Аккаунты ▾") }
        }

        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(Modifier
                       .fillMaxWidth()
                       .padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(hud, style = MaterialTheme.typography.titleSmall)
                val s = tr("work_session", "Сессия")
                val c = tr("work_credits", "зачётов")
                // earned is formatted to two decimals, so 12.5 shows as 12.50, followed by
                // paidCount. String.format uses the default locale, so the decimal separator can
                // be a comma.
                Text("$s +${"%.2f".format(earned)} ₽ · $paidCount $c", style = MaterialTheme.typography.bodyMedium, color = BrandOk)
            }
        }

        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(Modifier
                       .fillMaxWidth()
                       .padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.Top) {
                Text(tr("work_language", "Язык"), style = MaterialTheme.typography.labelLarge, color = BrandMuted)
                // appLang() is read once per composition. After onLang, the highlight moves only
                // when appLang returns the new value and this panel recomposes.
                val cur = appLang()
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // There is one chip per AppLang constant, in declaration order, and onLang
                    // receives lang.code rather than the enum value.
                    AppLang.values().forEach { lang ->
                        FilterChip(
                            selected = cur == lang,
                            onClick = { onLang(lang.code) },
                            label = { langChipLabel(lang) },
                        )
                    }
                }
            }
        }

        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(Modifier
                       .fillMaxWidth()
                       .padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("work_network", "Сеть"), style = MaterialTheme.typography.labelLarge, color = BrandMuted)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Selection is a plain id comparison, so a networkId missing from the list
                    // leaves every chip unselected.
                    networks.forEach { n ->
                        FilterChip(
                            selected = n.id == networkId,
                            onClick = { onNetwork(n.id) },
                            label = { networkChipLabel(n) },
                        )
                    }
                }
                Text(tr("work_action", "Действие"), style = MaterialTheme.typography.labelLarge, color = BrandMuted)
                // The note appears only when the selected network exists and its mobileNote is
                // non-blank.
                net?.mobileNote?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = BrandMuted)
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // When net is null or has no actions, this row stays empty. An actionId that
                    // matches none of the actions leaves no chip selected.
                    net?.actions?.forEach { a ->
                        FilterChip(
                            selected = a.id == actionId,
                            onClick = { onAction(a.id) },
                            label = { actionChipLabel(a) },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("work_auto_next", "Брать следующее автоматически"), modifier = Modifier.weight(1f))
                    // The Switch holds no state of its own: checked mirrors autoNext, so a toggle
                    // shows only after the caller passes the new value back.
                    Switch(checked = autoNext, onCheckedChange = onAutoNext)
                }
            }
        }

        Button(
            onClick = onStart,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            // The label swaps to the busy text while work runs, using the same
            // key-and-Russian-text pairs as every other tr call.
            Text(if (busy) tr("work_working", "Работаем…") else tr("work_take_best", "Взять самое дорогое"), Modifier.padding(vertical = 4.dp))
        }
        OutlinedButton(
            onClick = onStop,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) { Text(tr("work_stop", "Стоп")) }

        // The error card is composed only for a non-null, non-blank error, so clearing the message
        // removes the card and its spacing.
        if (!error.isNullOrBlank()) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f))) {
                Text(error, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }

        // SpaceEvenly spreads the report, update and logout buttons evenly across the full width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            TextButton(onClick = onReport) { Text(tr("work_support", "Поддержка")) }
            TextButton(onClick = onUpdate) { Text(tr("work_update", "Обновить")) }
            TextButton(onClick = onLogout) { Text(tr("work_logout", "Выйти")) }
        }
    }
}

/**
 * The RowScope receiver is supplied by the enclosing chip Row rather than by FilterChip, so these
 * helpers can only be called from inside a Row's content.
 */
@Composable
private fun RowScope.langChipLabel(lang: AppLang) {
    Text(lang.label)
}

@Composable
private fun RowScope.networkChipLabel(n: CatalogNetwork) {
    Text(n.label)
}

@Composable
private fun RowScope.actionChipLabel(a: CatalogAction) {
    Text(a.label)
}
