package ru.draverio.executor.ui

/** Код привязки из ссылки draverio://pair, ждущий подтверждения смены аккаунта (уже нормализован). */
data class PendingPairLink(val code: String)
