/*
 * Keeps the interface language in Compose state and resolves interface text by key. setAppLang
 * writes that state and tr or appLang read it, so a composable that calls them during composition
 * is redrawn when the language changes. Every caller passes the Russian text inline. For RU that
 * text is returned as is; for other languages the lookup goes to the per-language table under
 * lang.code, then the English map, then back to the Russian text. The state is a single top-level
 * value that starts as RU, so every lookup returns the passed Russian text until setAppLang is
 * called with another language.
 */
package ru.draverio.executor.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Английские строки интерфейса. Используются, когда для выбранного языка в ANDROID_I18N нет
 * перевода ключа.
 */
private val EN: Map<String, String> =
    mapOf(
        "login_tagline" to
            "A task executor on your phone: a job queue like the Chrome plugin, " +
            "surfing with Referer, social logins inside the app.",
        "login_email" to "Account email",
        "login_password" to "Password",
        "login_signing_in" to "Signing in…",
        "login_sign_in" to "Sign in",
        "login_code_title" to "Code from the cabinet (8 digits)",
        "login_code_label" to "Pairing code",
        "login_code_button" to "Connect with code",
        "login_check_update" to "Check for updates",
        "work_session" to "Session",
        "work_credits" to "credits",
        "work_network" to "Network",
        "work_action" to "Action",
        "work_auto_next" to "Take the next one automatically",
        "work_take_best" to "Take the highest paying",
        "work_working" to "Working…",
        "work_stop" to "Stop",
        "work_support" to "Support",
        "work_update" to "Update",
        "work_logout" to "Log out",
        "work_accounts" to "Accounts",
        "work_choose" to "Pick a network and an action",
        "work_language" to "Language",
        "work_screenshot" to "Screenshot",
        "task_title" to "Task",
        "task_reward" to "Reward",
        "task_duration" to "Time on page",
        "task_seconds" to "sec",
        "task_instructions" to "Instructions",
        "task_comment" to "Comment to post",
        "task_network_note" to "In-app limitation",
        "task_open" to "Open task",
        "task_cancel" to "Cancel",
        "task_open_tg" to "Open in Telegram",
        "task_opened_tg" to
            "Opened in Telegram — join and return to the app: the credit will arrive on its own.",
        "task_tg_failed" to "Could not open Telegram — open the task in the in-app browser",
        "work_system_shot" to "System screen",
        "shot_countdown" to "Screen capture in 15 sec — switch to the app you need to do the task",
        "shot_failed" to "Screen capture failed — try again",
        "shot_notif_title" to "DraveRio: screen capture",
        "shot_notif_text" to "Capturing the screen for the task screenshot",
        "status_searching" to "Looking for a task…",
        "status_no_task" to "No tasks available",
        "status_paused" to "Stopped — queue paused",
        "status_ready" to "Ready",
        "status_credited" to "Credited",
        "error_no_task" to
            "There are no suitable tasks right now. Try another action or try again later.",
        "error_session" to "Your session has expired. Sign in again.",
        "error_network" to
            "Could not reach DraveRio. Check your internet connection and try again.",
        "error_server" to "DraveRio is temporarily unavailable. Please try again later.",
        "error_catalog" to "Could not load the task list. Check your connection and try again.",
        "error_catalog_loading" to
            "The network list is still loading. Wait a couple of seconds and try again.",
        "error_complete" to "Could not verify the task. Keep the page open and try again.",
        "error_generic" to "Something went wrong. Please try again.",
        "accounts_title" to "Accounts",
        "accounts_back" to "Back",
        "accounts_hint" to
            "Sign in to the social networks you want to work with. The session stays in the " +
            "app (not in the phone's Chrome).",
        "accounts_open" to "Open sign-in",
        "accounts_loading" to
            "Loading the network list… Wait a couple of seconds and open Accounts again.",
        "work_work" to "Work",
        "dlg_update_title" to "Update available",
        "dlg_update_body" to
            "A new version of the DraveRio app is out. Update — recent builds fix social " +
            "logins and UI bugs.",
        "dlg_update_now" to "Update",
        "dlg_update_later" to "Later",
        "dlg_report_title" to "Report a problem",
        "dlg_report_hint" to
            "Describe the problem — it goes straight to our support as a ticket.",
        "dlg_report_placeholder" to "What happened?",
        "dlg_report_send" to "Send",
        "dlg_report_cancel" to "Cancel",
        "dlg_sent_title" to "Sent",
        "dlg_sent_body" to
            "Your report went to support. We'll answer in the cabinet ticket — " +
            "the «Support» section on the site.",
        "dlg_ok" to "OK",
        "dlg_close" to "Close",
        "dlg_pair_title" to "Switch account?",
        "dlg_pair_body" to
            "This pairing link will replace the current DraveRio session with another account. " +
            "Work and the queue will stop.",
        "dlg_pair_confirm" to "Switch",
    )

/** Текущий язык интерфейса; хранится в Compose-состоянии, поэтому его смена перерисовывает UI. */
private var currentLang: AppLang by mutableStateOf(AppLang.RU)

/**
 * Assigning the snapshot state invalidates every composition that read it through tr or appLang;
 * with the default equality policy, setting the same language again triggers no recomposition.
 */
fun setAppLang(lang: AppLang) {
    currentLang = lang
}

/**
 * Reads the same state, so a call made during composition also subscribes that composable to
 * language changes.
 */
fun appLang(): AppLang = currentLang

/**
 * `tr("work_screenshot", "Скриншот")` — перевод на активный язык; если в ANDROID_I18N ключа нет —
 * английский текст из [EN], дальше переданный ru-текст.
 */
internal fun tr(
    key: String,
    ru: String,
): String {
    // The state is read once into a local, so all branches below work with one consistent language
    // value.
    val lang = currentLang
    // Russian is the source language and its text comes from the caller, so no table is consulted;
    // tr("work_stop", ru) under RU returns ru unchanged.
    if (lang == AppLang.RU) return ru
    // A missing language table or a missing key yields null and falls through to the next step; a
    // found entry is returned at once.
    ANDROID_I18N[lang.code]?.get(key)?.let { return it }
    // English is the second fallback and the caller's Russian text the last, so an entry missing
    // everywhere still shows the Russian string. For example, a language whose table lacks
    // "work_stop" shows "Stop", and a key absent from EN shows the ru argument.
    return EN[key] ?: ru
}
