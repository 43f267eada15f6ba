package ru.draverio.executor.core

import java.net.URI

/** Default login page per network id. */
val NETWORK_LOGIN_URLS = mapOf(
    "VK" to "https://m.vk.com/",
    "IG" to "https://www.instagram.com/accounts/login/",
    "TT" to "https://www.tiktok.com/login",
    "YT" to "https://m.youtube.com/",
    "RT" to "https://rutube.ru/",
    "FB" to "https://m.facebook.com/login/",
    "TH" to "https://www.threads.net/login",
    "X" to "https://mobile.twitter.com/login",
    "TG" to "https://web.telegram.org/a/",
    "OK" to "https://m.ok.ru/",
    "SC" to "https://m.soundcloud.com/",
    "MAX" to "https://max.ru/",
    "TASK" to "https://yandex.ru/",
    "SURF" to "https://app.example/cabinet/surf"
)

/**
 * Returns false for timed jobs, for the SURF network, and for VK jobs whose action is LIKE_COMMENT
 * in any letter case. Every other job is allowed, including jobs on networks missing from the
 * table.
 */
fun Job.supportsScreenshotFallback(): Boolean {
    if (mode == "timed") return false
    if (network == "SURF") return false
    if (network == "VK" && action.equals("LIKE_COMMENT", ignoreCase = true)) return false
    return true
}

/** Normalize a user-typed code: trim, drop whitespace and dashes. */
fun normalizeAndroidPairCode(raw: String): String =
    raw.trim().replace(Regex("[\\s-]+"), "")

/** A pair code is either exactly 8 digits or 8-16 chars of [A-Za-z0-9_-]. */
fun isAndroidPairCode(raw: String): Boolean {
    // The check runs on the normalized form. So "1234 5678" and "1234-5678" both become 12345678
    // and pass the eight-digit rule. Dashes typed inside a longer code are removed before the
    // second pattern sees them.
    val c = normalizeAndroidPairCode(raw)
    val deviceCode = Regex("^\\d{8}$")
    val admCode = Regex("^[A-Za-z0-9_-]{8,16}$")
    return deviceCode.matches(c) || admCode.matches(c)
}

fun defaultLoginUrl(networkId: String): String =
    NETWORK_LOGIN_URLS[networkId] ?: "https://app.example/cabinet"

/**
 * Build a native-app deep link (tg://) for a t.me/ URL. Returns null for anything that isn't a Telegram link.
 * Handles the public-channel / group link (t.me/username), the invite hash (t.me/+HASH or t.me/joinchat/HASH),
 * and trailing-path forms.
 */
fun tgDeepLink(targetUrl: String): String? {
    // A malformed string, such as one with an inner space, returns null instead of throwing.
    val uri = try {
        URI(targetUrl.trim())
    } catch (e: Throwable) {
        return null
    }
    // A string without a scheme, such as "t.me/foo", parses with no host and therefore returns
    // null.
    val host = uri.host?.lowercase()?.removePrefix("www.") ?: return null
    if (host != "t.me" && host != "telegram.me") return null
    val path = (uri.path ?: return null).trim('/')
    if (path.isBlank()) return null
    return when {
        path.startsWith("joinchat/") -> "tg://join?invite=" + path.removePrefix("joinchat/")
        path.startsWith("+") -> "tg://join?invite=" + path.removePrefix("+")
        else -> "tg://resolve?domain=" + path.substringBefore('/')
    }
}
