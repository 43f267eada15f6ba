/*
 * The app's single activity: shows MainActivityContent in the theme, hands pairing links
 * (draverio://pair?code=...) to the view model and runs the system-screenshot request
 * (consent dialog, then ScreenCaptureService) whose bitmap goes to vm.submitProof.
 */
package ru.draverio.executor

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.draverio.executor.core.ScreenCaptureService
import ru.draverio.executor.ui.WorkViewModel
import ru.draverio.executor.ui.theme.DraverioTheme

class MainActivity : ComponentActivity() {
    val vm: WorkViewModel by viewModels()

    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        ScreenCaptureService.onConsent(this, r.resultCode, r.data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val probeJs = assets.open("probe.js").bufferedReader().use { it.readText() }
        handlePairLink(intent)
        setContent {
            val state = vm.state.collectAsState()
            val reportOpen = remember { mutableStateOf(false) }
            val captureShot = remember { mutableStateOf<(() -> Bitmap?)?>(null) }
            val tab = remember { mutableStateOf("work") }
            DraverioTheme { MainActivityContent(this, state, reportOpen, probeJs, captureShot, tab) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePairLink(intent)
    }

    private fun handlePairLink(intent: Intent?) {
        val link = intent?.data ?: return
        if (link.scheme == "draverio" && link.host == "pair") link.getQueryParameter("code")?.let(vm::applyPairCode)
    }

    /** Системный скриншот задания, выполненного вне приложения. */
    fun requestSystemShot() {
        ScreenCaptureService.requestSystemShot(this, { consent.launch(it) }) { bmp -> bmp?.let(vm::submitProof) }
    }
}
