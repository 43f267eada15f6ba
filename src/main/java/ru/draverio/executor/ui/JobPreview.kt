/*
 * Preview of a taken task before it is opened: title, reward, time on page, instructions, the
 * comment to post, the warning and the network's note, with open (continue once the task is
 * outside the app), Telegram, system-screenshot and cancel buttons.
 */
package ru.draverio.executor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.draverio.executor.core.Job
import ru.draverio.executor.core.supportsScreenshotFallback
import ru.draverio.executor.core.tr
import ru.draverio.executor.ui.theme.BrandMuted
import ru.draverio.executor.ui.theme.BrandOk
import ru.draverio.executor.ui.theme.BrandWarn

@Composable
fun JobPreview(
    job: Job,
    busy: Boolean,
    externalApp: Boolean,
    note: String?,
    onOpen: () -> Unit,
    onTelegram: (() -> Unit)?,
    onStop: () -> Unit,
    tgStartHint: Boolean = false,
    onSystemShot: () -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("task_title", "Задание"), style = MaterialTheme.typography.labelLarge, color = BrandMuted)
        Text(job.title, style = MaterialTheme.typography.titleMedium)
        Text("${tr("task_reward", "Награда")}: ${"%.2f".format(job.payoutAmount)} ₽", color = BrandOk)
        job.durationSec?.let { Text("${tr("task_duration", "Время на странице")}: $it ${tr("task_seconds", "сек")}") }
        job.instructions?.let { PreviewSection(tr("task_instructions", "Инструкция"), it) }
        job.assignedCommentText?.let { PreviewSection(tr("task_comment", "Комментарий для публикации"), it) }
        job.warningText?.let { Text(it, color = BrandWarn) }
        note?.takeIf { it.isNotBlank() }?.let { PreviewSection(tr("task_network_note", "Ограничение в приложении"), it) }
        if (tgStartHint) {
            Text(tr("task_opened_tg", "Открыто в Telegram — вступите и вернитесь в приложение: зачёт придёт сам."), color = BrandOk)
        }
        Button(onClick = onOpen, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (externalApp) "Продолжить" else tr("task_open", "Открыть задание"))
        }
        if (onTelegram != null) {
            OutlinedButton(onClick = onTelegram, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(tr("task_open_tg", "Открыть в Telegram"))
            }
        }
        // A task worked outside the app can be proven by a system screenshot, where its kind allows one.
        if (externalApp && job.supportsScreenshotFallback()) {
            OutlinedButton(onClick = onSystemShot, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(tr("work_system_shot", "Системный скрин"))
            }
        }
        TextButton(onClick = onStop, modifier = Modifier.fillMaxWidth()) { Text(tr("task_cancel", "Отмена")) }
    }
}

@Composable
private fun PreviewSection(title: String, body: String) {
    Column {
        Text(title, style = MaterialTheme.typography.labelLarge, color = BrandMuted)
        Text(body)
    }
}
