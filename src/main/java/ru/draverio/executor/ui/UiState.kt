/*
 * Holds everything one screen shows as a single immutable value: sign-in, the network catalog, the
 * chosen network and action, the current job and its countdown, earnings, and pending prompts and
 * errors.
 */
package ru.draverio.executor.ui

import ru.draverio.executor.core.CatalogNetwork
import ru.draverio.executor.core.Job
import ru.draverio.executor.core.VersionInfo

/**
 * By default the user is signed out, VK and LIKE are selected, and auto-next is on; nullable
 * fields such as job, countdown and error use null to mean none.
 */
data class UiState(
    val signedIn: Boolean = false,
    val email: String? = null,
    val networks: List<CatalogNetwork> = emptyList(),
    val networkId: String = "VK",
    val actionId: String = "LIKE",
    val job: Job? = null,
    val jobOpened: Boolean = false,
    val countdown: Int? = null,
    val status: String = "Выберите сеть и действие",
    val earned: Double = 0.0,
    val paidCount: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val autoNext: Boolean = true,
    val queuePaused: Boolean = false,
    // URL входа
    val accountLoginUrl: String? = null,
    val versionInfo: VersionInfo? = null,
    val pageHint: String = "",
    val pendingPair: PendingPairLink? = null,
    val reportSent: Boolean = false,
    val updatePrompt: VersionInfo? = null,
    val langTick: Int = 0,
    val externalApp: Boolean = false,
    val tgStartHint: Boolean = false,
)
