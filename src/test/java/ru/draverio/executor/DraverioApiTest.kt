package ru.draverio.executor

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.draverio.executor.core.DraverioApi
import ru.draverio.executor.core.Prefs
import ru.draverio.stub.StubServer

const val EMAIL = "operator@example.com"
const val PASSWORD = "secret-pass"

/** A tiny PNG: the signature the stand-in checks, then bytes. */
val PNG_BYTES = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)

@RunWith(RobolectricTestRunner::class)
class DraverioApiTest {
    @get:Rule
    val server = TestServer(latestVersion = "0.2.0")

    private val prefs = Prefs(ApplicationProvider.getApplicationContext())
    private val api by lazy { DraverioApi(prefs, server.stub.baseUrl) }

    @Test
    fun loginKeepsSessionOrReportsServerMessage() {
        assertEquals("Неверный email или пароль", api.login(EMAIL, "wrong").exceptionOrNull()?.message)
        assertTrue(api.login(EMAIL, PASSWORD).isSuccess)
        assertEquals(EMAIL, prefs.email)
        assertNotNull(prefs.token)
        assertNotNull(prefs.expiresAt)
        repeat(5) { api.login("other@example.com", "x") }
        assertEquals("Слишком много попыток входа. Подождите 15 минут.", api.login("other@example.com", "x").exceptionOrNull()?.message)
    }

    @Test
    fun pairCodeRedeemsOnce() {
        val (token, expires) = api.redeemPairCode("12345678").getOrThrow()
        assertTrue(token.length >= 32)
        assertNotNull(expires)
        assertEquals("Код недействителен или уже использован", api.redeemPairCode("12345678").exceptionOrNull()?.message)
    }

    @Test
    fun catalogParsesIdsLabelsModesAndNotes() {
        api.login(EMAIL, PASSWORD)
        val nets = api.catalog().getOrThrow()
        val vk = nets.first { it.id == "VK" }
        assertEquals("ВКонтакте", vk.label)
        assertEquals("https://m.vk.com/", vk.loginUrl)
        assertEquals(listOf("LIKE" to "dom", "LIKE_COMMENT" to "dom"), vk.actions.map { it.id to it.mode })
        assertNotNull(vk.mobileNote)
        val tg = nets.first { it.id == "TG" }
        assertNull(tg.mobileNote)
        assertTrue(tg.actions.single().unfollowWarning)
        assertEquals("api", nets.first { it.id == "IG" }.actions.single().mode)
    }

    @Test
    fun startGivesEveryJobFieldOrFailsWithoutOffer() {
        api.login(EMAIL, PASSWORD)
        val job = api.start("VK", "LIKE").getOrThrow()
        assertTrue(job.completionId.isNotBlank())
        assertEquals("Лайк записи сообщества", job.title)
        assertEquals(1.5, job.payoutAmount, 0.0)
        assertEquals("dom", job.mode)
        assertEquals("https://vk.com/feed", job.referrerUrl)
        assertEquals("Поставьте лайк под записью", job.instructions)
        assertNull(job.durationSec)
        assertNull(job.warningText)
        assertNull(job.assignedCommentText)
        val tg = api.start("TG", "JOIN").getOrThrow()
        assertTrue(tg.unfollowWarning)
        assertNotNull(tg.warningText)
        assertEquals(30, api.start("YT", "VIEW").getOrThrow().durationSec)
        assertEquals("no offer", api.start("VK", "NOPE").exceptionOrNull()?.message)
    }

    @Test
    fun completeSendsOkAndIsPaidOnce() {
        api.login(EMAIL, PASSWORD)
        val job = api.start("VK", "LIKE").getOrThrow()
        assertEquals("pending", api.complete(job.completionId, "VK", "LIKE", false).getOrThrow().getString("status"))
        assertEquals("paid", api.complete(job.completionId, "VK", "LIKE", true).getOrThrow().getString("status"))
        assertFalse(api.complete(job.completionId, "VK", "LIKE", true).getOrThrow().getBoolean("paid"))
    }

    @Test
    fun versionComparesSemver() {
        val v = api.version().getOrThrow()
        assertEquals("0.2.0", v.latestVersion)
        assertTrue(v.updateAvailable)
        assertEquals(64, v.apkSha256?.length)
        assertNull(v.apkSignerSha256)
        val same = StubServer(latestVersion = "0.1.21").start()
        try {
            assertFalse(DraverioApi(prefs, same.baseUrl).version().getOrThrow().updateAvailable)
        } finally {
            same.stop()
        }
    }

    @Test
    fun proofAndReport() {
        api.login(EMAIL, PASSWORD)
        val job = api.start("TT", "FOLLOW").getOrThrow()
        assertEquals("Нужен PNG-скриншот начатого задания", api.submitProof(job.completionId, byteArrayOf(1, 2)).exceptionOrNull()?.message)
        assertEquals("paid", api.submitProof(job.completionId, PNG_BYTES).getOrThrow().getString("status"))
        assertTrue(api.report("Кнопка не нажимается").isSuccess)
        assertEquals("Кнопка не нажимается", server.stub.tickets.single().getString("body"))
    }
}
