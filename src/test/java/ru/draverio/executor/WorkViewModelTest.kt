/*
 * Tests WorkViewModel without UI against the stub server: sign-in by password, code or token,
 * pairing, catalog choice and taking tasks. It also covers the ways a task is verified and paid,
 * stopping, account login, reports, updates, presence and heartbeats, language, and network
 * failure. Every view model is made in a private ViewModelStore under a new key and is cleared
 * after the test, which also resets the language. waitFor idles the main looper until a condition
 * holds, advance moves the looper's clock to fire delayed work, and some tests also sleep real
 * time for work off the main thread.
 */
package ru.draverio.executor

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.draverio.executor.core.AppLang
import ru.draverio.executor.core.DraverioApi
import ru.draverio.executor.core.Prefs
import ru.draverio.executor.core.appLang
import ru.draverio.executor.core.setAppLang
import ru.draverio.executor.ui.WorkViewModel
import ru.draverio.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class WorkViewModelTest {
    /**
     * As a rule, it starts the stub and sets draverio.api before every test, then stops the stub
     * and clears the property afterwards.
     */
    @get:Rule
    val server = TestServer()

    /**
     * Holds APK files for the update tests and is deleted after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()

    @After
    fun clear() {
        // Clearing the store calls onCleared on every view model made in the test, ending its
        // coroutines and timers.
        store.clear()
        // setLang changes what appLang() returns for later code, so the language is put back to RU
        // for the next test.
        setAppLang(AppLang.RU)
    }

    private var made = 0

    /**
     * Each call uses a new key ("vm0", "vm1", …), so the provider builds a fresh instance instead
     * of returning a cached one.
     */
    private fun newVm(): WorkViewModel =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))["vm${made++}", WorkViewModel::class.java]

    /**
     * A non-empty network list is taken as proof that both the sign-in and the catalog load have
     * finished.
     */
    private fun signedIn(): WorkViewModel = newVm().also { vm ->
        vm.login(EMAIL, PASSWORD)
        waitFor { vm.state.value.networks.isNotEmpty() }
    }

    /**
     * Selects the network and action, starts, and waits until a job is held and loading has ended.
     * The !! on return relies on that wait.
     */
    private fun take(vm: WorkViewModel, network: String, action: String): ru.draverio.executor.core.Job {
        vm.setNetwork(network)
        vm.setAction(action)
        vm.start()
        waitFor { vm.state.value.job != null && !vm.state.value.loading }
        return vm.state.value.job!!
    }

    /**
     * Moves the main looper's clock forward, running every delayed task that falls due in that
     * span.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun stub(): StubServer = server.stub

    @Test
    fun passwordSignInLoadsCatalogOrShowsServerMessages() {
        val vm = newVm()
        vm.login(EMAIL, "wrong")
        waitFor { vm.state.value.error != null }
        assertEquals("Неверный email или пароль", vm.state.value.error)
        // Five failed tries for another address, then a sixth, must bring the too-many-attempts
        // message.
        repeat(5) { vm.login("other@example.com", "wrong"); waitFor { !vm.state.value.loading } }
        vm.login("other@example.com", "wrong")
        waitFor { !vm.state.value.loading }
        assertEquals("Слишком много попыток входа. Подождите 15 минут.", vm.state.value.error)
        assertFalse(vm.state.value.signedIn)
        // A new view model can still sign in as EMAIL after the other address was locked out.
        val ok = signedIn()
        assertTrue(ok.state.value.signedIn)
        assertEquals(EMAIL, Prefs(app).email)
        assertEquals("Сеть: ВКонтакте", ok.state.value.status)
    }

    @Test
    fun codeOrTokenSignInAndTheirErrors() {
        val vm = newVm()
        // A malformed paste is refused at once, with no server call to wait for.
        vm.applyPastedSecret("bad code!")
        assertEquals("Вставьте код из кабинета или войдите email+паролем", vm.state.value.error)
        // Surrounding spaces and the dash are accepted in a pasted code.
        vm.applyPastedSecret(" 1234-5678 ")
        waitFor { vm.state.value.networks.isNotEmpty() }
        assertTrue(vm.state.value.signedIn)
        // A 40-character token pasted while signed in is refused until logout.
        vm.applyPastedSecret("x".repeat(40))
        assertEquals("Сначала выйдите, чтобы вставить другой токен", vm.state.value.error)
        vm.logout()
        // A well-formed code the stub does not know comes back as a server error.
        vm.applyPastedSecret("12345678")
        waitFor { !vm.state.value.loading && vm.state.value.error != null }
        assertEquals("Код недействителен или уже использован", vm.state.value.error)
        // A pasted token the service does not know signs in, and the catalog then asks to sign in again.
        vm.applyPastedSecret("t".repeat(40))
        // The token is stored immediately, so signedIn is true before any reply.
        assertTrue(vm.state.value.signedIn)
        waitFor { vm.state.value.error != null }
        assertEquals("Your session has expired. Sign in again.", vm.state.value.error)
    }

    @Test
    fun pairingLinkWhileSignedInAsksFirst() {
        val vm = signedIn()
        val oldToken = Prefs(app).token
        vm.applyPairCode("8765-4321")
        // The dash is dropped from the pending code: "8765-4321" is stored as "87654321".
        assertEquals("87654321", vm.state.value.pendingPair?.code)
        vm.dismissPendingPair()
        assertNull(vm.state.value.pendingPair)
        // Dismissing keeps the current session's token.
        assertEquals(oldToken, Prefs(app).token)
        take(vm, "VK", "LIKE")
        vm.applyPairCode("87654321")
        // Confirming while a task is held drops the task and pauses the queue at once, before the
        // new sign-in completes.
        vm.confirmPendingPair()
        assertNull(vm.state.value.job)
        assertTrue(vm.state.value.queuePaused)
        waitFor { Prefs(app).token != oldToken && !vm.state.value.loading }
        assertNull(vm.state.value.pendingPair)
        vm.applyPairCode("bad!")
        // A code with invalid characters gives the bad-link error instead of a pending pair.
        assertEquals("Некорректная ссылка привязки", vm.state.value.error)
    }

    @Test
    fun catalogKeepsTheNetworkOrPicksTheFirst() {
        val vm = newVm()
        // A network picked before sign-in is kept if the catalog has it, along with its first
        // action.
        vm.setNetwork("IG")
        vm.login(EMAIL, PASSWORD)
        waitFor { vm.state.value.networks.isNotEmpty() }
        assertEquals("IG" to "FOLLOW", vm.state.value.networkId to vm.state.value.actionId)
        vm.logout()
        // An unknown network falls back to the catalog's first network and action, VK and LIKE.
        vm.setNetwork("NOPE")
        vm.login(EMAIL, PASSWORD)
        waitFor { vm.state.value.networks.isNotEmpty() }
        assertEquals("VK" to "LIKE", vm.state.value.networkId to vm.state.value.actionId)
    }

    @Test
    fun startTakesATaskOrSaysThereIsNone() {
        val vm = signedIn()
        val job = take(vm, "YT", "VIEW")
        // A timed task starts its countdown at 30 and is not yet opened.
        assertEquals(30, vm.state.value.countdown)
        assertFalse(vm.state.value.jobOpened)
        assertEquals("YT", job.network)
        vm.stop()
        vm.setAction("NOPE")
        vm.start()
        waitFor { vm.state.value.error != null }
        // An action with no tasks sets both the no-tasks error and its status line.
        assertEquals("There are no suitable tasks right now. Try another action or try again later.", vm.state.value.error)
        assertEquals("No tasks available", vm.state.value.status)
    }

    @Test
    fun goodProbeCreditsThenAutoNextTakesTheNextTask() {
        val vm = signedIn()
        val first = take(vm, "VK", "LIKE")
        vm.openJob()
        // A successful probe sends a verification and credits 1.5. Auto-next then takes a new
        // task, so the held completionId must change.
        vm.onProbe(true, JSONObject().put("url", first.targetUrl))
        waitFor { vm.state.value.paidCount == 1 && vm.state.value.job != null && !vm.state.value.loading }
        assertEquals(1.5, vm.state.value.earned, 0.001)
        assertNotEquals(first.completionId, vm.state.value.job?.completionId)
        assertTrue(stub().verifications.any { it.getString("completionId") == first.completionId && it.getBoolean("ok") })
        // The auto-next choice is saved to Prefs.
        vm.setAutoNext(false)
        assertFalse(Prefs(app).autoNext)
        vm.openJob()
        // A second successful probe is paid even with empty evidence. With auto-next off, no task
        // follows and the queue pauses.
        vm.onProbe(true, JSONObject())
        waitFor { vm.state.value.paidCount == 2 }
        assertNull(vm.state.value.job)
        assertTrue(vm.state.value.queuePaused)
    }

    @Test
    fun probesAreDeduplicatedAndIgnoredForTimedTasks() {
        val vm = signedIn()
        val job = take(vm, "VK", "LIKE")
        vm.onProbe(false, JSONObject())
        // The same failed probe is sent twice, and exactly one verification must be recorded for
        // the task.
        vm.onProbe(false, JSONObject())
        waitFor { stub().verifications.isNotEmpty() }
        // Real time passes so that a second verification would have arrived if it had been sent.
        Thread.sleep(300)
        assertEquals(1, stub().verifications.count { it.getString("completionId") == job.completionId })
        vm.stop()
        take(vm, "YT", "VIEW")
        // Probes are ignored for a timed task, so the verification count stays at 1.
        vm.onProbe(true, JSONObject())
        Thread.sleep(300)
        assertEquals(1, stub().verifications.size)
    }

    @Test
    fun timedTaskCompletesWhenThePlayerReachedTheSeconds() {
        val vm = signedIn()
        val job = take(vm, "YT", "VIEW")
        vm.openJob()
        vm.onTimedProgress("http://127.0.0.1/yt/watch?t=1", 12.0, true)
        advance(3)
        // Three seconds of looper time take the countdown from 30 to 27. 12 s of playback alone
        // earns nothing.
        assertEquals(27, vm.state.value.countdown)
        assertEquals(0, vm.state.value.paidCount)
        // The stand-in is held busy while the watcher sends verify and complete; the main thread
        // runs on meanwhile, as those calls stay off it.
        synchronized(stub()) {
            // 31 s of playback is above the 30-second countdown, so the watcher should now verify
            // and complete.
            vm.onTimedProgress("http://127.0.0.1/yt/watch?t=2", 31.0, true)
            Thread.sleep(1500)
            advance(1)
        }
        waitFor { vm.state.value.paidCount == 1 }
        // The evidence carries the latest progress report: 31.0 s and the second URL.
        val evidence = stub().verifications.single { it.getString("completionId") == job.completionId }.getJSONObject("evidence")
        assertEquals(31.0, evidence.getDouble("progressSec"), 0.0)
        assertEquals("http://127.0.0.1/yt/watch?t=2", evidence.getString("url"))
    }

    @Test
    fun apiTaskPollsUntilPaid() {
        val vm = signedIn()
        take(vm, "IG", "FOLLOW")
        vm.openJob()
        // After six seconds the status switches to checking, but no payment comes yet.
        advance(6)
        waitFor { vm.state.value.status == "Проверяем выполнение…" }
        assertEquals(0, vm.state.value.paidCount)
        // Both real time and looper time are moved on before the payment of 2.2 is expected.
        Thread.sleep(3100)
        advance(15)
        waitFor { vm.state.value.paidCount == 1 }
        assertEquals(2.2, vm.state.value.earned, 0.001)
    }

    @Test
    fun screenshotProofIsPaidOrGoesToReview() {
        val shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val vm = signedIn()
        // Auto-next is off, so the job becomes null after each proof and the status can be read.
        vm.setAutoNext(false)
        take(vm, "TT", "FOLLOW")
        vm.submitProof(shot)
        waitFor { vm.state.value.job == null }
        // The proof is counted as credited for the first task, and for the next one it goes to
        // review.
        assertEquals("Засчитано", vm.state.value.status)
        take(vm, "IG", "FOLLOW")
        vm.submitProof(shot)
        waitFor { vm.state.value.job == null }
        assertEquals("Скриншот отправлен на проверку", vm.state.value.status)
    }

    @Test
    fun continueAfterOutsideWorkPollsForTheCredit() {
        val vm = signedIn()
        vm.setAutoNext(false)
        val job = take(vm, "TG", "JOIN")
        // The first resume marks the held task as opened.
        vm.resume()
        assertTrue(vm.state.value.jobOpened)
        // The outside fallback starts a VIEW intent for the task's target URL and marks the work
        // as being in an outside app.
        vm.externalFallback()
        assertTrue(vm.state.value.externalApp)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(job.targetUrl, opened.dataString)
        // Returning after outside work polls the server, which pays 3.0.
        vm.resume()
        waitFor { vm.state.value.paidCount == 1 }
        assertEquals(3.0, vm.state.value.earned, 0.001)
    }

    @Test
    fun manualContinueInTheWebViewLetsTheServerDecide() {
        val vm = signedIn()
        take(vm, "VK", "LIKE")
        vm.openJob()
        // A resume right after opening must not be paid yet.
        vm.resume()
        Thread.sleep(500)
        advance(1)
        assertEquals(0, vm.state.value.paidCount)
        Thread.sleep(3000)
        // The same resume after more real time has passed is paid.
        vm.resume()
        waitFor { vm.state.value.paidCount == 1 }
    }

    @Test
    fun telegramJoinIsWorkedOutsideAndPolled() {
        val vm = signedIn()
        take(vm, "TG", "JOIN")
        vm.openJobInTelegram()
        assertEquals("tg://resolve?domain=draverio_demo", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(vm.state.value.tgStartHint && vm.state.value.externalApp)
        waitFor { vm.state.value.paidCount == 1 }
    }

    @Test
    fun stopEndsTimersAndPausesTheQueue() {
        val vm = signedIn()
        val job = take(vm, "SC", "LISTEN")
        vm.openJob()
        advance(2)
        // Stop clears the task and its countdown and pauses the queue.
        vm.stop()
        assertNull(vm.state.value.job)
        assertNull(vm.state.value.countdown)
        assertTrue(vm.state.value.queuePaused)
        assertEquals("Stopped — queue paused", vm.state.value.status)
        // Late progress, 70 s of timers and a real pause must all produce no verification for the
        // stopped task.
        vm.onTimedProgress("http://127.0.0.1/sc/track", 40.0, true)
        advance(70)
        Thread.sleep(300)
        assertTrue(stub().verifications.none { it.getString("completionId") == job.completionId })
        assertNull(vm.state.value.countdown)
    }

    @Test
    fun accountSignInOpensTheNetworkPageOnceTheCatalogIsThere() {
        // Signs in through the API alone, so the new view model starts signed in from Prefs while
        // its catalog is still loading.
        DraverioApi(Prefs(app), stub().baseUrl).login(EMAIL, PASSWORD)
        val vm = newVm()
        vm.openAccountLogin("VK")
        // Before the catalog arrives, account login is refused with a wait message and no URL.
        assertEquals("The network list is still loading. Wait a couple of seconds and try again.", vm.state.value.error)
        assertNull(vm.state.value.accountLoginUrl)
        waitFor { vm.state.value.networks.isNotEmpty() }
        vm.openAccountLogin("TG")
        // Once the catalog has loaded, each network's login page URL comes from it.
        assertEquals("https://web.telegram.org/a/", vm.state.value.accountLoginUrl)
        assertNull(vm.state.value.error)
        vm.closeAccountLogin()
        assertNull(vm.state.value.accountLoginUrl)
    }

    @Test
    fun reportIsSentOrRefusedWhenTooShort() {
        val vm = signedIn()
        // The input is trimmed first, so " abc " counts as too short.
        vm.sendReport(" abc ")
        assertEquals("Опишите проблему хотя бы парой слов", vm.state.value.error)
        vm.sendReport("Задание не открывается")
        waitFor { vm.state.value.reportSent }
        assertNull(vm.state.value.error)
        assertEquals("Задание не открывается", stub().tickets.single().getString("body"))
    }

    /**
     * Each call runs its own StubServer with the given version and points draverio.api at it. The
     * stub is stopped after the check ends. With tamper set, the file is rewritten after the stub
     * has started, so the served APK no longer matches its published checksum.
     */
    private fun updateVm(latest: String, apk: File, tamper: Boolean = false): WorkViewModel {
        val stub = StubServer(latestVersion = latest, apkFile = apk).start()
        if (tamper) apk.writeText("replaced after the checksum was published")
        System.setProperty("draverio.api", stub.baseUrl)
        return newVm().also { vm ->
            vm.checkUpdate()
            waitFor { !vm.state.value.loading }
            stub.stop()
        }
    }

    @Test
    fun updateCheckDownloadsVerifiesAndInstalls() {
        val apk = tmp.newFile("app.apk").apply { writeText("apk 0.2.0") }
        val vm = updateVm("0.2.0", apk)
        assertEquals("Загружена версия 0.2.0 — подтвердите установку", vm.state.value.status)
        // The download is saved as draverio-<version>.apk in the cache directory.
        assertEquals("apk 0.2.0", File(app.cacheDir, "draverio-0.2.0.apk").readText())
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // Installation goes through a content URI with the package-archive MIME type.
        assertEquals("content", install.data?.scheme)
        // Checking against the same version reports that the latest is installed, with no
        // download.
        assertEquals("Установлена последняя версия 0.1.21", updateVm("0.1.21", apk).state.value.status)
        val bad = updateVm("0.3.0", tmp.newFile("bad.apk").apply { writeText("apk 0.3.0") }, tamper = true)
        assertEquals("Контрольная сумма APK не совпадает — обновление отменено", bad.state.value.error)
        // On a checksum mismatch the error is shown and the downloaded file is not kept.
        assertFalse(File(app.cacheDir, "draverio-0.3.0.apk").exists())
    }

    @Test
    fun startupAsksTheVersionAndPromptsWhenNewer() {
        val apk = tmp.newFile("app.apk").apply { writeText("apk") }
        val stub = StubServer(latestVersion = "1.0.0", apkFile = apk).start()
        System.setProperty("draverio.api", stub.baseUrl)
        val vm = newVm()
        // A newly made view model asks for the version on its own and prompts when the server's
        // version is newer.
        waitFor { vm.state.value.updatePrompt != null }
        assertEquals("1.0.0", vm.state.value.versionInfo?.latestVersion)
        vm.dismissUpdatePrompt()
        assertNull(vm.state.value.updatePrompt)
        stub.stop()
    }

    @Test
    fun presenceWhileSignedInAndHeartbeatWhileATaskIsOpen() {
        DraverioApi(Prefs(app), stub().baseUrl).login(EMAIL, PASSWORD)
        val vm = newVm()
        // Presence is sent while signed in, even with no task.
        waitFor { stub().presence.isNotEmpty() }
        val job = take(vm, "VK", "LIKE")
        vm.openJob()
        // The first heartbeat can take a long time, hence the 130-second limit. It names the
        // opened task and reports that it is opened and not hidden.
        waitFor(seconds = 130) { stub().heartbeats.isNotEmpty() }
        val beat = stub().heartbeats.first()
        assertEquals(job.completionId, beat.getString("completionId"))
        assertTrue(beat.getBoolean("opened"))
        assertFalse(beat.getBoolean("hidden"))
    }

    @Test
    fun logoutClearsSessionAndState() {
        val vm = signedIn()
        take(vm, "VK", "LIKE")
        vm.logout()
        assertFalse(vm.state.value.signedIn)
        assertNull(vm.state.value.job)
        // Logout empties the catalog and the task and removes the stored token.
        assertTrue(vm.state.value.networks.isEmpty())
        assertNull(Prefs(app).token)
    }

    @Test
    fun setLangKeepsTheChoiceAndSwitchesTexts() {
        val vm = newVm()
        val tick = vm.state.value.langTick
        vm.setLang("ar")
        assertEquals("ar", Prefs(app).lang)
        assertEquals(AppLang.AR, appLang())
        // Every language change increments langTick, so the screens can redraw their texts.
        assertEquals(tick + 1, vm.state.value.langTick)
        vm.stop()
        // Texts chosen afterwards, such as the stop status, use the new language.
        assertEquals("متوقف — قائمة الانتظار معلقة", vm.state.value.status)
        vm.setLang("ru")
        vm.stop()
        assertEquals("Стоп — очередь на паузе", vm.state.value.status)
    }

    @Test
    fun networkFailureBeatsTheTaskFallback() {
        val vm = signedIn()
        // With the stub stopped, start must report the connection error rather than the no-tasks
        // message.
        server.stub.stop()
        vm.start()
        waitFor { vm.state.value.error != null }
        assertEquals("Could not reach DraveRio. Check your internet connection and try again.", vm.state.value.error)
    }
}
