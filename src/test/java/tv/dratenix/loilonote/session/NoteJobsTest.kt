package tv.dratenix.loilonote.session

import android.os.Looper
import android.preference.PreferenceManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.clip.TextClip
import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Result
import tv.dratenix.stubs.server.NoteService

/** The note jobs as the screens run them: through the application's sign-in and its UserSession. */
@RunWith(RobolectricTestRunner::class)
class NoteJobsTest {
    private val app = RuntimeEnvironment.getApplication() as DrateNixNoteApplication
    private lateinit var server: MockWebServer
    private val session get() = app.userSession!!
    private val course = Course(301, 101, "Class 1-A", 201, "Science")

    private fun <T> outcomeOf(promise: Promise<T>): Result<T> {
        var outcome: Result<T>? = null
        val done = CountDownLatch(1)
        promise.finish { outcome = it.asResult(); done.countDown() }.submit()
        val deadline = System.currentTimeMillis() + 20_000
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "Timed out." }
        }
        return outcome!!
    }

    private fun <T> valueOf(promise: Promise<T>): T = outcomeOf(promise).let { it.exception?.let { e -> throw e }; it.value }

    @Before
    fun signIn() {
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ApplicationPreferences.SERVER_URL, server.url("/").toString()).commit()
        valueOf(app.promiseSignIn(Credential("demo", "teacher", "teacher-pass")))
    }

    @After
    fun stop() {
        outcomeOf(app.promiseFullySignOut())
        server.shutdown()
    }

    @Test
    fun noteCardsAreSavedLocallyAndReadBack() {
        val tag = valueOf(session.promiseCreateNote(course.id, "Plants"))
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        val clip = session.createTextClip(0xff000000.toInt(), 0xffffffff.toInt())
        clip.gadgets.text.setText("Roots take up water")
        session.note.add(clip)
        valueOf(session.note.promiseSaveImmediate())
        session.closeNote()

        valueOf(session.promiseOpenNote(tag.localId, course) {})
        assertEquals("Plants", session.note.title)
        assertEquals(1, session.note.count)
        assertEquals("Roots take up water", (session.note[0] as TextClip).gadgets.text.text)
    }
}
