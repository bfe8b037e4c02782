package tv.dratenix.promise.support

import android.os.Bundle
import android.os.Looper
import android.support.v4.content.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Result
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.support.kotlin.createProgressPromiseLoader
import tv.dratenix.utils.SimpleProgress

// The app's own Application class is not in the build yet; this test needs none of it.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProgressPromiseLoaderTest {
    private class Callbacks : ProgressPromiseLoaderCallbacks<String, Progress> {
        /**
         * Keeps the thread of each report, to check progress arrives on the UI thread.
         */
        val progress = ArrayList<Pair<Int, Thread>>()
        override fun onLoaderProgress(id: Int, args: Progress) {
            progress.add(args.current to Thread.currentThread())
        }
        /**
         * Never called: the loader is built directly, not through a LoaderManager.
         */
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<String>> = throw UnsupportedOperationException()
        override fun onLoadFinished(loader: Loader<Result<String>>, data: Result<String>?) {}
        override fun onLoaderReset(loader: Loader<Result<String>>) {}
    }

    @Test
    fun progressAndResultReachTheCallerOnTheUiThread() {
        val callbacks = Callbacks()
        val loader = createProgressPromiseLoader(RuntimeEnvironment.getApplication(), callbacks, true) { l ->
            promiseWhen { w ->
                l.reportProgress(Transfer<Progress>(w, SimpleProgress(1, 2)))
                deferSuccess("loaded")
            }
        }
        var delivered: Result<String>? = null
        loader.registerListener(0) { _, data -> delivered = data }
        loader.startLoading()

        val deadline = System.currentTimeMillis() + 10_000
        // Sleeps and idles the main looper in turn, so progress and the result posted there get
        // delivered; the deadline stops it hanging.
        while (delivered == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals("loaded", delivered!!.value)
        // SimpleProgress(1, 2), half way, arrives as current 500.
        assertEquals(listOf(500), callbacks.progress.map { it.first })
        // Progress is handed to the callbacks on the main looper's thread.
        assertSame(Looper.getMainLooper().thread, callbacks.progress[0].second)
    }
}
