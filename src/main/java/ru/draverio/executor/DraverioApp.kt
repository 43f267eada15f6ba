/*
 * Application subclass that, once per process start, makes every WebView accept cookies and turns
 * off remote debugging of WebView contents.
 */
package ru.draverio.executor

import android.app.Application
import android.webkit.CookieManager
import android.webkit.WebView

/**
 * Инициализация WebView: включаем cookie и отключаем удалённую отладку.
 */
class DraverioApp : Application() {
    override fun onCreate() {
        super.onCreate()

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
        }
        WebView.setWebContentsDebuggingEnabled(false)
    }
}
