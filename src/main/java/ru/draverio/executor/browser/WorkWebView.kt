/*
 * The in-app browser for a task or a network's sign-in page: a WebView with JavaScript, DOM
 * storage and cookies on. It loads the address (with the task's Referer when given), runs the
 * probe script after each page load and hands the script's reports on through a JavaScript bridge
 * (page, result, player progress). onCapture receives a function that draws the page into a Bitmap.
 */
package ru.draverio.executor.browser

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import ru.draverio.executor.core.Job

/** Name under which the probe script finds the bridge (window.DraverioProbe). */
const val PROBE_BRIDGE = "DraverioProbe"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WorkWebView(
    modifier: Modifier,
    url: String,
    jobUrl: String?,
    job: Job?,
    probeJs: String,
    onPage: (String, String) -> Unit,
    onResult: (Boolean, JSONObject) -> Unit,
    onCapture: MutableState<(() -> Bitmap?)?>,
    onProgress: (String?, Double?, Boolean?) -> Unit,
) {
    // The probe learns the task's network and action from this prefix; null on a sign-in page.
    val jobJs = job?.let { JSONObject().put("network", it.network).put("action", it.action).toString() } ?: "null"
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // DraverioApp already accepts cookies process-wide; third-party ones are per WebView.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                addJavascriptInterface(ProbeBridge(this, onPage, onResult, onProgress), PROBE_BRIDGE)
                onCapture.value = {
                    if (width > 0 && height > 0) {
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
                    } else {
                        null
                    }
                }
            }
        },
        update = { web ->
            web.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, loaded: String?) {
                    view.evaluateJavascript("window.__draverioJob = $jobJs;\n$probeJs", null)
                }
            }
            // Loads only when the address changes, so recomposition does not reload the page.
            if (web.tag != url) {
                web.tag = url
                if (jobUrl.isNullOrBlank()) web.loadUrl(url) else web.loadUrl(url, mapOf("Referer" to jobUrl))
            }
        },
    )
}

/** Receives the probe script's reports on the bridge thread and hands them on on the UI thread. */
class ProbeBridge(
    private val web: WebView,
    private val onPage: (String, String) -> Unit,
    private val onResult: (Boolean, JSONObject) -> Unit,
    private val onProgress: (String?, Double?, Boolean?) -> Unit,
) {
    @JavascriptInterface
    fun page(title: String?, href: String?) {
        web.post { onPage(title.orEmpty(), href.orEmpty()) }
    }

    @JavascriptInterface
    fun result(ok: Boolean, evidence: String?) {
        val json = runCatching { JSONObject(evidence ?: "{}") }.getOrDefault(JSONObject())
        web.post { onResult(ok, json) }
    }

    @JavascriptInterface
    fun progress(href: String?, sec: Double, playing: Boolean) {
        web.post { onProgress(href, sec, playing) }
    }
}
