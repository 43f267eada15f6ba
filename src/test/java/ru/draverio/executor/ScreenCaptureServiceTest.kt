/*
 * Exercises ScreenCaptureService's static consent-and-capture sequence under Robolectric.
 * requestSystemShot hands a consent intent to its first callback, onConsent with a granted result
 * starts the service, and the service then answers the bitmap callback. The tests run the service
 * by hand with buildService and move the main looper's clock to check when the answer comes.
 * Covered cases are a single null after the wait runs out, null when the service is destroyed
 * mid-wait, and an immediate null when there is no consent callback.
 */
package ru.draverio.executor

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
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
    /**
     * This is a getter, so every use reads the Application Robolectric made for the current test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun consentStartsTheServiceWhichAnswersTheCallbackOnce() {
        val results = mutableListOf<Bitmap?>()
        var consent: Intent? = null
        // The first lambda receives the consent intent to launch, and the second receives the
        // capture result.
        ScreenCaptureService.requestSystemShot(app, { consent = it }) { results.add(it) }
        assertNotNull(consent)
        ScreenCaptureService.onConsent(app, Activity.RESULT_OK, granted())
        val start = shadowOf(app).nextStartedService
        // Robolectric only records the started intent, so it is fed to buildService to run the
        // service with that intent.
        val service = Robolectric.buildService(ScreenCaptureService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals(emptyList<Bitmap?>(), results)
        // Nothing arrives after 14 s, but the answer arrives after 2 s more, so the capture limit
        // falls between 14 and 16 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // No frame reaches the reader here, so the capture ends with null, delivered once.
        assertEquals(listOf<Bitmap?>(null), results)
        service.destroy()
        // Destroying the service resets projectionReady to false.
        assertEquals(false, ScreenCaptureService.projectionReady)
    }

    /** The consent result as the system hands it back: a granted projection (it here does nothing). */
    private fun granted(): Intent {
        // A do-nothing projection binder that reports itself valid, allows video only and returns
        // display flags unchanged.
        val system = object : IMediaProjection.Stub() {
            override fun start(callback: IMediaProjectionCallback?) {}
            override fun stop() {}
            override fun canProjectAudio() = false
            override fun canProjectVideo() = true
            override fun canProjectSecureVideo() = false
            override fun applyVirtualDisplayFlags(flags: Int) = flags
            override fun registerCallback(callback: IMediaProjectionCallback?) {}
            override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
            override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
            override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
            override fun getTaskId() = -1
            override fun setTaskId(id: Int) {}
            override fun isValid() = true
            override fun notifyVirtualDisplayCreated(id: Int) {}
        }
        // The binder is placed under the extra key from which the framework's projection manager
        // reads the granted projection.
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", system) })
    }

    @Test
    fun serviceEndedDuringTheCountdownAnswersNull() {
        val results = mutableListOf<Bitmap?>()
        ScreenCaptureService.requestSystemShot(app, {}) { results.add(it) }
        ScreenCaptureService.onConsent(app, Activity.RESULT_OK, granted())
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ScreenCaptureService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(emptyList<Bitmap?>(), results)
        // Destroying the service at 5 s, before the limit, must deliver null at once.
        service.destroy()
        assertEquals(listOf<Bitmap?>(null), results)
    }

    @Test
    fun withoutSessionOrDialogTheAnswerIsNullAtOnce() {
        // The answer is seeded non-null, so assertNull proves the callback ran with null rather
        // than never running.
        var answer: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // With no consent callback, the answer is null right away and no service is started.
        ScreenCaptureService.requestSystemShot(app, null) { answer = it }
        assertNull(answer)
        assertNull(shadowOf(app).nextStartedService)
    }
}
