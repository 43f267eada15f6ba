/*
 * Sign-in screen: email and password, the code from the cabinet (or a pasted token), the update
 * check, the tagline and the last error. It keeps only the typed text; every action is a callback.
 */
package ru.draverio.executor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.draverio.executor.core.tr
import ru.draverio.executor.ui.theme.BrandMuted

@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    onLogin: (String, String) -> Unit,
    onCode: (String) -> Unit,
    onCheckUpdate: () -> Unit,
) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("DraveRio", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Text(
            tr("login_tagline", "Исполнитель заданий на телефоне: очередь работ как в плагине Chrome, сёрфинг с Referer, входы в соцсети внутри приложения."),
            style = MaterialTheme.typography.bodySmall,
            color = BrandMuted,
        )
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text(tr("login_email", "Email аккаунта")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text(tr("login_password", "Пароль")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { onLogin(email.value.trim(), password.value) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (busy) tr("login_signing_in", "Входим…") else tr("login_sign_in", "Войти"))
        }
        Text(tr("login_code_title", "Код из кабинета (8 цифр)"), style = MaterialTheme.typography.labelLarge, color = BrandMuted)
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            label = { Text(tr("login_code_label", "Код привязки")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedButton(onClick = { onCode(code.value) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(tr("login_code_button", "Подключить по коду"))
        }
        TextButton(onClick = onCheckUpdate) { Text(tr("login_check_update", "Проверить обновления")) }
        if (!error.isNullOrBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}
