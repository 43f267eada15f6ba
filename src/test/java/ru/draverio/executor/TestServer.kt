package ru.draverio.executor

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.draverio.stub.StubServer

/** Starts the stand-in server on a free port and points the app at it (draverio.api). */
class TestServer(
    private val latestVersion: String = BuildConfig.VERSION_NAME,
    val apk: File = File("stubs/update.apk"),
) : ExternalResource() {
    lateinit var stub: StubServer

    override fun before() {
        // Robolectric makes a new Application per test, while AndroidX caches the first one in this
        // static factory, which activities use for their AndroidViewModels: forget it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        stub = StubServer(latestVersion = latestVersion, apkFile = apk).start()
        System.setProperty("draverio.api", stub.baseUrl)
    }

    override fun after() {
        runCatching { stub.stop() }
        System.clearProperty("draverio.api")
    }
}

/** Runs the main looper (and so its coroutines) until [done] holds, or fails after [seconds]. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $seconds s" }
        Thread.sleep(20)
    }
}
