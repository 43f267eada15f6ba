/*
 * The start command's host part. The app's host here is Robolectric, standing in for an Android
 * device: this starts the stand-in server, launches MainActivity with draverio.api pointing at it,
 * optionally signs in (-Dapp.email, -Dapp.password), prints the texts on the screen and writes a
 * PNG of the activity's window to target/app-screen.png (real pixels need
 * -Drobolectric.graphicsMode=NATIVE, which Robolectric offers on x86 only). See README.
 */
package ru.draverio.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.draverio.executor.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppRun {
    private lateinit var server: StubServer
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = StubServer(latestVersion = System.getProperty("stub.latest", "0.1.21")).start()
            System.setProperty("draverio.api", server.baseUrl)
        }

        override fun after() = server.stop()
    }).around(compose)

    @Test
    fun run() {
        val email = System.getProperty("app.email")
        if (email != null) {
            compose.activity.vm.login(email, System.getProperty("app.password", ""))
            compose.waitUntil(10_000) { compose.activity.vm.state.value.networks.isNotEmpty() }
        }
        // Lets the start-up requests (version, catalog) answer before the screen is read.
        repeat(20) { Thread.sleep(50); compose.waitForIdle() }
        println("== app screen (stand-in server ${server.baseUrl}) ==")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { i ->
            compose.onAllNodes(isRoot())[i].printToString().lines()
                .filter { "Text = " in it }
                .forEach { println(it.substringAfter("Text = ").trim()) }
        }
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(shot)) }
        val out = File("target/app-screen.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath} ==")
        check(compose.onAllNodesWithText("DraveRio").fetchSemanticsNodes().isNotEmpty()) { "app screen missing" }
    }
}
