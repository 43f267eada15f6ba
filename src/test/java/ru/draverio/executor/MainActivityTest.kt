/*
 * Drives MainActivity's Compose screens under Robolectric against a local StubServer. The tests
 * cover sign-in, the work panel, task preview, the embedded WebView and its script bridge,
 * screenshot consent, accounts, reports, pairing links, logout and the update dialog. Each class
 * chains TestServer outside the Compose rule, so the stub is running and its address is set before
 * the activity starts. Tests mix clicks with direct calls on the activity's view model, then
 * assert on its state flow, on Prefs or on what the stub recorded. Waiting goes through
 * waitForText, the rule's waitUntil, or waitFor, which idles the main looper until a condition
 * holds.
 */
package ru.draverio.executor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.draverio.executor.browser.PROBE_BRIDGE
import ru.draverio.executor.browser.ProbeBridge
import ru.draverio.executor.core.Prefs

/**
 * Polls for up to seconds × 1000 ms (10 s by default) until at least one node's text contains the
 * given text as a substring. It only proves presence, not that the node is unique, and the wait
 * throws on timeout.
 */
fun ComposeTestRule.waitForText(text: String, seconds: Long = 10) =
    waitUntil(seconds * 1000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Clicks through the node's click action, which also reaches nodes below the fold of Robolectric's small screen. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

/**
 * Each test gets a fresh activity and a fresh stub server. Tests that only need a session call
 * signIn instead of filling in the form.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Also exposes the stub's recorded verifications and tickets, which tests read after acting
    // through the UI.
    private val server = TestServer()
    // Launches MainActivity anew for every test.
    private val compose = createAndroidComposeRule<MainActivity>()

    // Order matters: with the server as the outer rule, the stub is up and draverio.api is set
    // before the activity launches. The property is cleared only after the activity has been torn
    // down.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    // This is a getter, so every read goes to the current activity's view model rather than one
    // captured earlier.
    private val vm get() = compose.activity.vm

    // Skips the form by calling login on the view model directly, then waits for the network label
    // to appear on screen.
    private fun signIn() {
        vm.login(EMAIL, PASSWORD)
        compose.waitForText("ВКонтакте")
    }

    // Searches the view tree depth-first, trying children in index order, and returns the first
    // WebView found or null. Callers turn null into a failure with !!.
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun startShowsSignInWithCookiesOnAndCheckedInIds() {
        // Cookie acceptance must already be on at launch, before any sign-in.
        assertTrue(CookieManager.getInstance().acceptCookie())
        compose.onNodeWithText("Sign in").assertExists()
        val res = compose.activity.resources
        val pkg = compose.activity.packageName
        // getIdentifier returns 0 for an unknown name. A resource renamed or dropped from the
        // package therefore fails its equality with the generated R constant.
        assertEquals(R.xml.file_paths, res.getIdentifier("file_paths", "xml", pkg))
        assertEquals(R.mipmap.ic_launcher, res.getIdentifier("ic_launcher", "mipmap", pkg))
        assertEquals(R.mipmap.ic_launcher_round, res.getIdentifier("ic_launcher_round", "mipmap", pkg))
        assertEquals(R.drawable.ic_launcher_fg, res.getIdentifier("ic_launcher_fg", "drawable", pkg))
        assertEquals(R.style.Theme_Draverio, res.getIdentifier("Theme.Draverio", "style", pkg))
        assertEquals(R.color.ic_launcher_bg, res.getIdentifier("ic_launcher_bg", "color", pkg))
        assertEquals("DraveRio", res.getString(R.string.app_name))
    }

    @Test
    fun signInByPassword() {
        compose.onNodeWithText("Account email").performTextInput(EMAIL)
        compose.onNodeWithText("Password").performTextInput("wrong")
        // Uses the click helper, which acts through the semantics action, so the button works even
        // when it lies off the small test screen.
        compose.click("Sign in")
        // The wrong password must surface the server's error text before the second attempt.
        compose.waitForText("Неверный email или пароль")
        // Clearing first matters because performTextInput adds to the text already in the field.
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(PASSWORD)
        compose.click("Sign in")
        compose.waitForText("Take the highest paying")
        // After success the signed-in email is shown on the work panel.
        compose.onNodeWithText(EMAIL).assertExists()
    }

    @Test
    fun signInByCodeOrItsError() {
        // Two digits is too short for a code, so Connect shows the paste-code error and stays
        // signed out.
        compose.onNodeWithText("Pairing code").performTextInput("12")
        compose.click("Connect with code")
        compose.waitForText("Вставьте код из кабинета")
        // The field still holds "12", so this input makes it "1234-5678", a well-formed code the
        // stub accepts.
        compose.onNodeWithText("Pairing code").performTextInput("34-5678")
        compose.click("Connect with code")
        compose.waitForText("Take the highest paying")
    }

    @Test
    fun workPanelPicksNetworkActionAutoNextAndLanguage() {
        signIn()
        // A fresh session starts with zero earnings and zero credits.
        compose.onNodeWithText("Session +0.00 ₽ · 0 credits").assertExists()
        compose.onNodeWithText("Лайки ставятся в мобильной версии m.vk.com").assertExists()
        // The version label comes from BuildConfig, so it follows whatever version is being built.
        compose.onNodeWithText("v${BuildConfig.VERSION_NAME}").assertExists()
        compose.click("Instagram")
        compose.waitForText("Подписка")
        // Choosing this network also switches the action to its FOLLOW action.
        assertEquals("IG" to "FOLLOW", vm.state.value.networkId to vm.state.value.actionId)
        // onNode requires exactly one match, so the auto-next switch must be the only toggleable
        // node. It starts on, and one click turns it off.
        compose.onNode(isToggleable()).assertIsOn().performSemanticsAction(SemanticsActions.OnClick)
        // Lets the click's effects settle before Prefs is read.
        compose.waitForIdle()
        assertFalse(Prefs(compose.activity).autoNext)
        compose.click("Latviešu")
        // Switching language changes the visible texts and stores the code "lv" in Prefs.
        compose.waitForText("Ņemt visaugstāk apmaksāto")
        assertEquals("lv", Prefs(compose.activity).lang)
        compose.click("עברית")
        compose.waitForText("DraveRio")
        val width = compose.onRoot().fetchSemanticsNode().size.width
        // Hebrew lays the screen out right to left. For example, with a root 400 px wide, the
        // title must start beyond x = 200.
        assertTrue(compose.onNodeWithText("DraveRio").fetchSemanticsNode().boundsInRoot.left > width / 2)
    }

    @Test
    fun taskPreviewShowsTheTaskAndItsButtons() {
        signIn()
        // This network's task shows a reward, a hold rule and an Open in Telegram button.
        compose.click("Telegram")
        compose.click("Take the highest paying")
        compose.waitForText("Вступить в канал")
        compose.onNodeWithText("Reward: 3.00 ₽").assertExists()
        compose.onNodeWithText("Не отписывайтесь 7 дней, иначе оплата будет списана").assertExists()
        compose.onNodeWithText("Open in Telegram").assertExists()
        compose.click("Cancel")
        // Cancel drops the task and pauses the queue rather than fetching another.
        compose.waitForText("Stopped — queue paused")
        compose.click("ВКонтакте")
        compose.click("Take the highest paying")
        compose.waitForText("Поставьте лайк под записью")
        compose.onNodeWithText("Лайки ставятся в мобильной версии m.vk.com").assertExists()
        // The absence check goes through an empty node list: a task from the other network has no
        // Telegram button.
        compose.onAllNodesWithText("Open in Telegram").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        compose.click("Open task")
        compose.waitForText("Я нажал вручную, продолжить")
        // The outside-browser link replaces the manual-continue button with Continue.
        compose.onNodeWithText("открыть в Chrome").performClick()
        compose.waitForText("Продолжить")
        compose.click("Cancel")
        // Sets an action id that no task has, straight on the view model, so the next start finds
        // nothing.
        vm.setAction("NOPE")
        compose.click("Take the highest paying")
        compose.waitForText("There are no suitable tasks right now")
    }

    @Test
    fun webViewLoadsWithRefererAndItsBridgeReachesTheViewModel() {
        signIn()
        compose.click("Take the highest paying")
        compose.waitForText("Open task")
        compose.click("Open task")
        compose.waitForText("Я нажал вручную, продолжить")
        // The WebView sits inside the Compose hierarchy, so it is found from the window's decor
        // view.
        val web = findWebView(compose.activity.window.decorView)!!
        val shadow = shadowOf(web)
        assertEquals("http://127.0.0.1/vk/wall-1_1", shadow.lastLoadedUrl)
        // The first load must carry a Referer header in addition to the task URL.
        assertEquals("https://vk.com/feed", shadow.lastAdditionalHttpHeaders["Referer"])
        // Fetches the object registered under PROBE_BRIDGE and calls it directly, as the page
        // script would.
        val bridge = shadow.getJavascriptInterface(PROBE_BRIDGE) as ProbeBridge
        bridge.page("Запись сообщества", "http://127.0.0.1/vk/wall-1_1")
        // A page report sets pageHint on the view model.
        compose.waitUntil(5000) { vm.state.value.pageHint == "Запись сообщества" }
        bridge.progress("http://127.0.0.1/vk/wall-1_1", 3.0, true)
        // A progress report and then a successful result with evidence lead to payment, and the
        // stub must have recorded a verification whose evidence action is LIKE.
        bridge.result(true, """{"url":"http://127.0.0.1/vk/wall-1_1","network":"VK","action":"LIKE"}""")
        compose.waitUntil(10_000) { vm.state.value.paidCount == 1 }
        assertTrue(server.stub.verifications.any { it.getJSONObject("evidence").getString("action") == "LIKE" })
    }

    @Test
    fun systemScreenshotAsksConsentAndStartsCaptureOrCancels() {
        signIn()
        compose.click("TikTok")
        compose.click("Take the highest paying")
        compose.waitForText("Open task")
        compose.click("Open task")
        compose.waitForText("открыть в Chrome")
        compose.onNodeWithText("открыть в Chrome").performClick()
        compose.waitForText("System screen")
        // The activity shadow records intents started for a result, so the consent request can be
        // answered by hand.
        val shadow = shadowOf(compose.activity)
        compose.click("System screen")
        compose.waitForIdle()
        val cancelled = shadow.nextStartedActivityForResult
        // The first consent request is declined.
        shadow.receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // nextStartedService returns null when nothing was started, so declining must not start
        // the capture service.
        assertNull(app.nextStartedService)
        compose.click("System screen")
        compose.waitForIdle()
        val consent = shadow.nextStartedActivityForResult
        // The second request is granted with a result intent, which must start the service with
        // the SCREEN_SHOT_START action.
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, Intent("consent"))
        compose.waitForIdle()
        assertEquals("ru.draverio.executor.SCREEN_SHOT_START", app.nextStartedService?.action)
    }

    @Test
    fun accountsListOpensTheSignInWindowAndClosesIt() {
        signIn()
        compose.click("Аккаунты ▾")
        compose.waitForText("Accounts")
        compose.onNodeWithText("SoundCloud").assertExists()
        // Picking a network in the Accounts list loads its mobile login page in the WebView.
        compose.onNodeWithText("ВКонтакте").performClick()
        compose.waitForText("закрыть окно")
        assertEquals("https://m.vk.com/", shadowOf(findWebView(compose.activity.window.decorView)!!).lastLoadedUrl)
        compose.click("закрыть окно")
        compose.waitForText("Back")
        // Closing the window leads back to the list, and Back returns to the work panel.
        compose.click("Back")
        compose.waitForText("Take the highest paying")
    }

    @Test
    fun reportDialogSendsAndThanks() {
        signIn()
        // A local shorthand that clicks through the semantics action.
        fun step(text: String) = compose.click(text)
        step("Support")
        compose.onNodeWithText("Сообщить об ошибке").assertExists()
        compose.onNodeWithText("Опишите, что было не так", substring = true).assertExists()
        step("Отправить")
        // Sending with an empty box is refused with the too-short message.
        compose.onNodeWithText("Опишите проблему хотя бы парой слов").assertExists()
        step("Support")
        // hasSetTextAction matches editable fields, and onNode requires exactly one, so the report
        // box must be the only text field on screen.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("Не открывается страница задания")
        step("Отправить")
        waitFor { vm.state.value.reportSent }
        step("ОК")
        // Pressing OK on the thanks dialog resets reportSent.
        assertFalse(vm.state.value.reportSent)
        // single() fails on zero or on several tickets, so the refused empty attempt must not have
        // reached the stub.
        assertEquals("Не открывается страница задания", server.stub.tickets.single().getString("body"))
    }

    @Test
    fun pairingLinkSignsInThenAsksBeforeSwitching() {
        // Builds the deep-link intent that carries a pairing code.
        fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("draverio://pair?code=$code"))
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // The link arrives through onNewIntent on the running activity. While signed out, it signs
        // in with no question asked.
        instrumentation.callActivityOnNewIntent(compose.activity, link("1234-5678"))
        compose.waitForText("ВКонтакте")
        val first = Prefs(compose.activity).token
        // A different code while signed in must ask before switching accounts.
        instrumentation.callActivityOnNewIntent(compose.activity, link("87654321"))
        compose.waitForText("Другой аккаунт для этого заказа")
        compose.onNodeWithText("Продолжить со старым").performClick()
        compose.waitForIdle()
        // Keeping the old account leaves the stored token unchanged.
        assertEquals(first, Prefs(compose.activity).token)
        instrumentation.callActivityOnNewIntent(compose.activity, link("87654321"))
        compose.onNodeWithText("Открыть с новым аккаунтом").performClick()
        // Choosing the new account replaces the token, and the test waits for loading to end
        // before checking that the pending pair is cleared.
        waitFor { Prefs(compose.activity).token != first && !vm.state.value.loading }
        assertNull(vm.state.value.pendingPair)
    }

    @Test
    fun logoutReturnsToSignIn() {
        signIn()
        compose.click("Log out")
        compose.waitForText("Sign in")
        // Logout must also remove the token from Prefs.
        assertNull(Prefs(compose.activity).token)
    }
}

/**
 * A separate class, because the server's latest version is fixed at construction, before the
 * activity launches.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    private val server = TestServer(latestVersion = "0.2.0")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun updateDialogOpensTheApkAddress() {
        // The update prompt appears at startup without a sign-in.
        compose.waitForText("Доступна новая версия 0.2.0")
        compose.onNodeWithText("Обновить").performClick()
        compose.waitForIdle()
        // Update opens the APK address under the stub's base URL and clears the prompt.
        assertEquals(server.stub.baseUrl + "/download/app.apk", shadowOf(compose.activity).nextStartedActivity.dataString)
        assertNull(compose.activity.vm.state.value.updatePrompt)
    }
}
