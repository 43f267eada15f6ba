package ru.draverio.executor

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.draverio.executor.core.AppLang
import ru.draverio.executor.core.Job
import ru.draverio.executor.core.isAndroidPairCode
import ru.draverio.executor.core.normalizeAndroidPairCode
import ru.draverio.executor.core.setAppLang
import ru.draverio.executor.core.supportsScreenshotFallback
import ru.draverio.executor.core.tgDeepLink
import ru.draverio.executor.core.tr

class CoreRulesTest {
    private val defaultLocale = Locale.getDefault()

    @After
    fun restore() {
        Locale.setDefault(defaultLocale)
        setAppLang(AppLang.RU)
    }

    @Test
    fun pairCodesAreNormalizedThenMatchedByEitherRule() {
        assertEquals("12345678", normalizeAndroidPairCode(" 1234-5678 "))
        assertTrue(isAndroidPairCode("1234 5678"))
        assertTrue(isAndroidPairCode("ab_CD-ef12"))
        assertFalse(isAndroidPairCode("1234567"))
        assertFalse(isAndroidPairCode("abcdefghijklmnopq"))
        assertFalse(isAndroidPairCode("abcd!efgh"))
    }

    @Test
    fun telegramDeepLinks() {
        assertEquals("tg://resolve?domain=channel", tgDeepLink("https://t.me/channel/12"))
        assertEquals("tg://join?invite=HASH", tgDeepLink("https://t.me/+HASH"))
        assertEquals("tg://join?invite=HASH", tgDeepLink("https://www.telegram.me/joinchat/HASH"))
        assertNull(tgDeepLink("https://vk.com/channel"))
        assertNull(tgDeepLink("t.me/channel"))
        assertNull(tgDeepLink("https://t.me/a b"))
        assertNull(tgDeepLink("https://t.me/"))
    }

    @Test
    fun screenshotFallbackExcludesTimedSurfAndVkCommentLikes() {
        fun job(network: String, action: String, mode: String) =
            Job("c", "t", 1.0, "u", action, network, mode, false, null, null, null, null, null)
        assertTrue(job("VK", "LIKE", "dom").supportsScreenshotFallback())
        assertFalse(job("YT", "VIEW", "timed").supportsScreenshotFallback())
        assertFalse(job("SURF", "VISIT", "dom").supportsScreenshotFallback())
        assertFalse(job("VK", "like_comment", "screenshot").supportsScreenshotFallback())
        assertTrue(job("TT", "LIKE_COMMENT", "screenshot").supportsScreenshotFallback())
    }

    @Test
    fun languageResolvesOverrideThenDeviceThenRussianOrEnglish() {
        Locale.setDefault(Locale("fi"))
        assertEquals(AppLang.EN, AppLang.resolve(" EN "))
        assertEquals(AppLang.HE, AppLang.resolve("he"))
        assertEquals(AppLang.EN, AppLang.resolve("xx"))
        Locale.setDefault(Locale("ka"))
        assertEquals(AppLang.KA, AppLang.resolve(null))
        // Hebrew is reported under its legacy code "iw", as on Android (see surefire's argLine).
        Locale.setDefault(Locale("he"))
        assertEquals(AppLang.HE, AppLang.resolve(null))
        Locale.setDefault(Locale("rus"))
        assertEquals(AppLang.RU, AppLang.resolve(""))
        assertTrue(AppLang.AR.rtl && AppLang.HE.rtl && !AppLang.EN.rtl)
    }

    @Test
    fun trFallsBackFromTableToEnglishToRussian() {
        assertEquals("Стоп", tr("work_stop", "Стоп"))
        setAppLang(AppLang.ZH)
        assertEquals("停止", tr("work_stop", "Стоп"))
        setAppLang(AppLang.DE)
        assertEquals("Stop", tr("work_stop", "Стоп"))
        assertEquals("Нет ключа", tr("no_such_key", "Нет ключа"))
        setAppLang(AppLang.LV)
        assertEquals("Apturēt", tr("work_stop", "Стоп"))
    }
}
