/*
 * Opens the update's APK address outside the app (from the update dialog's "Обновить").
 */
package ru.draverio.executor

import android.app.Activity
import android.content.Intent
import android.net.Uri

object Updater {
    fun openDownload(activity: Activity, url: String) {
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
