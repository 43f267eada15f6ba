/*
 * Takes one full-screen screenshot through a MediaProjection session and hands the Bitmap to a
 * callback supplied by the caller. Callers go through requestSystemShot. If a session is live, it
 * sends a capture command to the running service. Otherwise the host shows the consent intent and
 * passes the outcome to onConsent, which starts this service in the foreground with the consent
 * data. The callback moves from a static slot in the companion into the service instance and is
 * invoked at most once, with null on failure. Later requests reuse the session until the
 * projection stops, the idle timer fires or the service is destroyed.
 */
package ru.draverio.executor.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.widget.Toast

/**
 * On-demand full-screen screenshot via MediaProjection.
 *
 * A visible countdown (foreground-service notification + a toast) precedes
 * the capture, and the service stops itself after an idle period.
 */
class ScreenCaptureService : Service() {

    companion object {
        private const val CHANNEL_ID = "draverio_shot"
        private const val NOTIF_ID = 4242
        private const val COUNTDOWN_SEC = 15
        // Safety net: stop the service if it stays idle this long after a capture was scheduled.
        private const val IDLE_STOP_MS = 180_000L
        private const val ACTION_START = "ru.draverio.executor.SCREEN_SHOT_START"
        // Triggers the countdown + capture for an already-initialized session.
        private const val ACTION_CAPTURE = "ru.draverio.executor.SCREEN_SHOT_CAPTURE"
        private const val EXTRA_CODE = "code"
        private const val EXTRA_DATA = "data"
        // Marks that a callback is waiting in `pendingCallback` below.
        private const val EXTRA_CALLBACK_PENDING = "callback_pending"

        /** True while a MediaProjection session is alive in this process. */
        val projectionReady: Boolean get() = projectionLive

        /**
         * Set when a session starts and cleared in onDestroy. It is volatile so the caller's
         * thread sees the current value.
         */
        @Volatile private var projectionLive = false

        /** A fresh consent-dialog intent. */
        fun consentIntent(context: Context): Intent =
            (context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .createScreenCaptureIntent()

        /**
         * Holds the next caller's callback until the service takes it. A newer request overwrites
         * it.
         */
        @Volatile private var pendingCallback: ((Bitmap?) -> Unit)? = null

        /** Without a live session and without `launchDialog`, the result is reported as null right away. */
        fun requestSystemShot(
            context: Context,
            launchDialog: ((Intent) -> Unit)?,
            onResult: (Bitmap?) -> Unit,
        ) {
            // Stored before branching so that onConsent or onStartCommand can pick it up later.
            pendingCallback = onResult
            if (projectionLive) {
                val shot = Intent(context, ScreenCaptureService::class.java)
                    .setAction(ACTION_CAPTURE)
                    .putExtra(EXTRA_CALLBACK_PENDING, true)
                context.startService(shot)
            } else if (launchDialog == null) {
                val cb = pendingCallback
                pendingCallback = null
                cb?.invoke(null)
            } else {
                // The answer arrives later through onConsent. Until then the callback stays in the
                // static slot.
                launchDialog(consentIntent(context))
            }
        }

        /** Handles the consent result and starts the capture session. */
        fun onConsent(context: Context, resultCode: Int, data: Intent?) {
            // A cancelled dialog returns no data. The waiting callback gets null and no service is
            // started.
            if (data == null) {
                val cb = pendingCallback
                pendingCallback = null
                cb?.invoke(null)
                return
            }
            val i = Intent(context, ScreenCaptureService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            // Started as a foreground service because startAsForeground runs before
            // getMediaProjection is called.
            context.startForegroundService(i)
        }

        /**
         * Empties the slot so one callback cannot be taken twice. Returns a no-op when nothing is
         * waiting.
         */
        private fun takePendingCallback(): (Bitmap?) -> Unit {
            val cb = pendingCallback
            pendingCallback = null
            return cb ?: { _ -> }
        }
    }

    /**
     * The projection callback, the reader listener and both timers all post to the main looper,
     * the thread where onStartCommand and onDestroy also run.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var vdisplay: VirtualDisplay? = null
    /**
     * The newest frame copied from the reader. Each new frame overwrites it, and it is reset to
     * null when a countdown delivers it.
     */
    private var lastShot: Bitmap? = null
    private var countdownJob: Runnable? = null
    private var idleJob: Runnable? = null
    private var callback: ((Bitmap?) -> Unit)? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The callback is taken first so the failure path below can still answer it with
                // null.
                callback = takePendingCallback()
                startAsForeground()
                // Marked live before init. If init fails, stopSelf leads to onDestroy, which
                // clears the flag again.
                projectionLive = true
                val ok = initProjection(
                    intent.getIntExtra(EXTRA_CODE, -1),
                    intent.dataOf(),
                )
                if (!ok) {
                    deliver(null); stopSelf(); return START_NOT_STICKY
                }
                scheduleCapture()
            }
            ACTION_CAPTURE -> {
                // The static callback is taken only when the command came from requestSystemShot.
                // Otherwise any callback the instance already holds stays in place.
                if (intent.hasExtra(EXTRA_CALLBACK_PENDING)) {
                    callback = takePendingCallback()
                }
                // A capture command on an instance with no projection fails at once with null.
                if (projection == null) {
                    deliver(null); stopSelf(); return START_NOT_STICKY
                }
                scheduleCapture()
            }
            else -> stopSelf()
        }
        // With START_NOT_STICKY the system does not recreate the service after it is killed.
        return START_NOT_STICKY
    }

    /**
     * API 33 added the typed getParcelableExtra. Older versions use the deprecated untyped form.
     */
    private fun Intent.dataOf(): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(EXTRA_DATA, Intent::class.java)
        else @Suppress("DEPRECATION") getParcelableExtra(EXTRA_DATA)

    private fun startAsForeground() {
        val notif = buildNotification()
        // MediaProjection needs the mediaProjection foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    /**
     * Returns false when there is no consent data or the manager yields no projection. Otherwise
     * it connects the projection, the reader and the virtual display.
     */
    private fun initProjection(resultCode: Int, data: Intent?): Boolean {
        if (data == null) return false
        val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val mp = try { mgr.getMediaProjection(resultCode, data) } catch (e: Exception) { null } ?: return false
        mp.registerCallback(object : MediaProjection.Callback() {
            // When the projection ends, the whole service stops, and onDestroy then clears
            // projectionLive.
            override fun onStop() { handler.post { stopSelf() } }
        }, handler)
        projection = mp

        val dm: DisplayMetrics = resources.displayMetrics
        // Sized to the screen in pixels and holds up to two images, so acquireLatestImage can
        // discard older frames.
        val rd = ImageReader.newInstance(dm.widthPixels, dm.heightPixels, PixelFormat.RGBA_8888, 2)
        rd.setOnImageAvailableListener({ r ->
            try {
                // A null means no frame is ready yet. The listener then waits for the next
                // callback.
                val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                val plane = image.planes.firstOrNull()
                if (plane != null) {
                    // Rows may be padded past width * pixelStride: copy whole rows, then crop
                    // only when there was padding.
                    val rowPx = plane.rowStride / plane.pixelStride
                    val bmp = Bitmap.createBitmap(rowPx, image.height, Bitmap.Config.ARGB_8888)
                    bmp.copyPixelsFromBuffer(plane.buffer)
                    lastShot = if (rowPx == image.width) bmp else Bitmap.createBitmap(bmp, 0, 0, image.width, image.height)
                }
                // Closing the image returns its slot to the reader. Without this the two slots
                // fill and no further frames arrive.
                image.close()
            } catch (e: Exception) {}
        }, handler)
        reader = rd

        // Mirrors the display into the reader's surface, which is what makes frames reach the
        // listener.
        vdisplay = mp.createVirtualDisplay(
            "draverio-shot", dm.widthPixels, dm.heightPixels, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            rd.surface, null, handler,
        )
        return true
    }

    /** Show a countdown, then capture the last frame. */
    private fun scheduleCapture() {
        // Cancels any earlier countdown and idle timer, so repeated requests neither deliver twice
        // nor stop the service mid-countdown.
        countdownJob?.let { handler.removeCallbacks(it) }
        idleJob?.let { handler.removeCallbacks(it) }
        Toast.makeText(applicationContext, tr("shot_countdown", "Снимок экрана через 15 сек — успейте открыть нужное приложение"), Toast.LENGTH_LONG).show()
        countdownJob = Runnable {
            // Takes the newest frame seen so far and clears it, so the next capture cannot reuse
            // it. If no frame arrived during the countdown, null is delivered.
            countdownJob = null
            val bmp = lastShot
            lastShot = null
            deliver(bmp)
        }
        // COUNTDOWN_SEC of 15 becomes a delay of 15000 ms.
        handler.postDelayed(countdownJob!!, COUNTDOWN_SEC * 1000L)
        // The idle timer starts with the countdown and is not cancelled by delivery. So the
        // service stops 180 s after the latest scheduled capture unless another request restarts
        // the timer.
        scheduleIdleStop()
    }

    // Idle safety net: see IDLE_STOP_MS.
    private fun scheduleIdleStop() {
        idleJob = Runnable { stopSelf() }
        handler.postDelayed(idleJob!!, IDLE_STOP_MS)
    }

    /**
     * The callback is cleared before it is invoked, so a later deliver for the same request does
     * nothing.
     */
    private fun deliver(bmp: Bitmap?) {
        val cb = callback
        callback = null
        if (bmp == null) Toast.makeText(applicationContext, tr("shot_failed", "Не удалось сделать снимок экрана — попробуйте ещё раз"), Toast.LENGTH_SHORT).show()
        cb?.invoke(bmp)
    }

    private fun buildNotification() = run {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with this id has no effect, so running this on
        // every start is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "DraveRio", NotificationManager.IMPORTANCE_LOW)
        )
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle(tr("shot_notif_title", "DraveRio: захват экрана"))
            .setContentText(tr("shot_notif_text", "Активен захват для скриншота задания"))
            .build()
    }

    override fun onDestroy() {
        // Cleared first so requestSystemShot stops routing captures here. The timers are cancelled
        // next so no countdown delivers after teardown; a callback still waiting gets null.
        projectionLive = false
        countdownJob?.let { handler.removeCallbacks(it) }
        idleJob?.let { handler.removeCallbacks(it) }
        countdownJob = null
        idleJob = null
        if (callback != null) deliver(null)
        // Releases the display, then the projection, then the reader, each in its own try so one
        // failure does not skip the rest.
        try { vdisplay?.release() } catch (e: Exception) {}
        vdisplay = null
        try { projection?.stop() } catch (e: Exception) {}
        projection = null
        try { reader?.close() } catch (e: Exception) {}
        reader = null
        lastShot = null
        super.onDestroy()
    }
}
