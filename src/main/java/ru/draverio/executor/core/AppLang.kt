/*
 * Lists the interface languages with their codes and native labels, marks Arabic and Hebrew as
 * right-to-left, and picks the active language, trying a saved override first.
 */
package ru.draverio.executor.core

import java.util.Locale

/** Поддерживаемые языки интерфейса */
enum class AppLang(val code: String, val label: String) {
    RU("ru", "Русский"),
    EN("en", "English"),
    LV("lv", "Latviešu"),
    UK("uk", "Українська"),
    TR("tr", "Türkçe"),
    KA("ka", "ქართული"),
    UZ("uz", "O'zbekcha"),
    KK("kk", "қазақ тілі"),
    DE("de", "Deutsch"),
    ES("es", "Español"),
    IT("it", "Italiano"),
    FR("fr", "Français"),
    AR("ar", "العربية"),
    HE("he", "עברית"),
    HI("hi", "हिन्दी"),
    PT("pt", "Português (Brasil)"),
    ZH("zh", "中文"),
    JA("ja", "日本語"),
    KO("ko", "한국어"),
    PL("pl", "Polski"),
    ID("id", "Indonesia"),
    VI("vi", "Tiếng Việt");

    /** Язык для RTL-разметки */
    val rtl: Boolean get() = (this == AR || this == HE)

    companion object {
        /** сохранённый override -> язык устройства -> ru/en */
        fun resolve(override: String?): AppLang {
            val ovr = override?.trim()?.lowercase()
            // A null, blank or unknown override is skipped; e.g. " EN " trims and lowercases to
            // "en" and returns EN.
            if (!ovr.isNullOrEmpty()) entries.firstOrNull { it.code == ovr }?.let { return it }
            // The language tag gives current codes where the platform reports legacy ones ("iw", "in").
            val dev = Locale.getDefault().toLanguageTag().substringBefore('-').lowercase()
            entries.firstOrNull { it.code == dev }?.let { return it }
            // Reached when the device language matches no code; e.g. "fi" gives EN, while a code
            // that only begins with "ru" still gives RU.
            return if (dev.startsWith("ru")) RU else EN
        }
    }
}
