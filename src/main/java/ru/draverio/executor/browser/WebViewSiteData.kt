/*
 * Wipes all WebView cookies and WebStorage data, always doing the work on the main thread.
 */
package ru.draverio.executor.browser

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage

/** Чистим cookies и данные WebStorage на главном потоке. */
fun clearWorkWebViewSiteData() {
    val op = {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }
    // Runs at once on the main looper; from any other thread it is posted, so the wipe finishes
    // later.
    if (Looper.myLooper() == Looper.getMainLooper()) op()
    else Handler(Looper.getMainLooper()).post { op() }
}
