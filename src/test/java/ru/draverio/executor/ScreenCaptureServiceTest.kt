package ru.draverio.executor

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.draverio.executor.core.ScreenCaptureService

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureServiceTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun consentStartsTheServiceWhichAnswersTheCallbackOnce() {
        val results = mutableListOf<Bitmap?>()
        var consent: Intent? = null
        ScreenCaptureService.requestSystemShot(app, { consent = it }) { results.add(it) }
        assertNotNull(consent)
        ScreenCaptureService.onConsent(app, Activity.RESULT_OK, Intent("granted"))
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ScreenCaptureService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // No frame reaches the reader here, so the capture ends with null, delivered once.
        assertEquals(listOf<Bitmap?>(null), results)
        service.destroy()
        assertEquals(false, ScreenCaptureService.projectionReady)
    }

    @Test
    fun withoutSessionOrDialogTheAnswerIsNullAtOnce() {
        var answer: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        ScreenCaptureService.requestSystemShot(app, null) { answer = it }
        assertNull(answer)
        assertNull(shadowOf(app).nextStartedService)
    }
}
