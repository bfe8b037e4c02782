package tv.dratenix.loilonote.session

import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Looper
import android.os.Parcel
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.NoteState
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.clip.TextClip
import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.loilonote.view_models.HandleNoteEditConflictDialogViewModel
import tv.dratenix.napis.getListOfNotesInCourse
import tv.dratenix.napis.uploadNote
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Result
import tv.dratenix.stubs.server.NoteService

/** The note jobs as the screens run them: through the application's sign-in and its UserSession. */
@RunWith(RobolectricTestRunner::class)
class NoteJobsTest {
    private val app = RuntimeEnvironment.getApplication() as DrateNixNoteApplication
    private lateinit var server: MockWebServer
    /**
     * The getter reads the session on every access because each sign-in replaces it. The !! fails
     * if no user is signed in.
     */
    private val session get() = app.userSession!!
    private val course = Course(301, 101, "Class 1-A", 201, "Science")

    /**
     * Promise callbacks run on the main looper, which Robolectric does not run by itself, so the
     * wait keeps idling it. The 5 ms timeout leaves time for background threads, and the loop
     * gives up with IllegalStateException after 20 s.
     */
    private fun <T> outcomeOf(promise: Promise<T>): Result<T> {
        var outcome: Result<T>? = null
        val done = CountDownLatch(1)
        // The outcome is stored before countDown(), so once the latch opens it is visible here and
        // outcome!! below cannot be null.
        promise.finish { outcome = it.asResult(); done.countDown() }.submit()
        val deadline = System.currentTimeMillis() + 20_000
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "Timed out." }
        }
        return outcome!!
    }

    /**
     * Rethrows the failure itself, so a test shows the real exception instead of a null value.
     */
    private fun <T> valueOf(promise: Promise<T>): T = outcomeOf(promise).let { it.exception?.let { e -> throw e }; it.value }

    /** Waits, running the UI thread's work, until the condition holds. */
    private fun awaitThat(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "Timed out." }
            Thread.sleep(5)
        }
    }

    /** The course's notes as the service holds them. */
    private fun serverNotes() = valueOf(app.httpClient.getListOfNotesInCourse(session.signedInUser.token, course.id).asJsonArray().promise())
        .body.map { it.asJsonObject }

    /** A new note of the course with a text card for each text, saved as the editor saves it; the note is left closed. */
    private fun writeNote(title: String, vararg texts: String): NoteTag {
        val tag = valueOf(session.promiseCreateNote(course.id, title))
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        for (text in texts) {
            // As Kotlin literals these exceed Int and are Long, so toInt() keeps the bits:
            // 0xff000000 becomes -16777216.
            val clip = session.createTextClip(0xff000000.toInt(), 0xffffffff.toInt())
            clip.gadgets.text.setText(text)
            session.note.add(clip)
        }
        valueOf(session.note.promiseSaveImmediate())
        // Closed only after the save has finished, so the body is on disk for the next open.
        session.closeNote()
        return tag
    }

    /** Another device of the same user uploads [version] of the note, with one text card. */
    private fun uploadFromAnotherDevice(remoteId: Long, version: Long, text: String) {
        val clip = session.createTextClip(0xff000000.toInt(), 0xffffffff.toInt()).apply { gadgets.text.setText(text) }
        val file = File.createTempFile("other", ".lnnote").apply { deleteOnExit() }
        NoteSerializer.zipNote(app, session.signedInUser.user.toTag(), listOf(clip), version, true, file)
        valueOf(app.httpClient.uploadNote(session.signedInUser.token, remoteId, course.id, version, "Plants", file, emptyList()) {}.asJsonObject().promise())
    }

    private fun text(position: Int) = (session.note[position] as TextClip).gadgets.text.text

    @Before
    fun signIn() {
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        // commit() writes synchronously, so the server URL is stored before sign-in reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ApplicationPreferences.SERVER_URL, server.url("/").toString()).commit()
        valueOf(app.promiseSignIn(Credential("demo", "teacher", "teacher-pass")))
    }

    @After
    fun stop() {
        // The sign-out result is ignored so that shutting down the server still runs when it
        // fails.
        outcomeOf(app.promiseFullySignOut())
        server.shutdown()
    }

    @Test
    fun noteCardsAreSavedLocallyAndReadBack() {
        val texts = listOf("Roots take up water", "Stems carry water", "Leaves make sugar", "Flowers make seeds")
        val tag = writeNote("Plants", *texts.toTypedArray())

        valueOf(session.promiseOpenNote(tag.localId, course) {})
        assertEquals("Plants", session.note.title)
        // The cards come back in the order they were saved in.
        assertEquals(texts, session.note.map { (it as TextClip).gadgets.text.text })
    }

    @Test
    fun noteIsUploadedListedDownloadedRenamedAndDeleted() {
        session.suspendWorkers() // as the sign-out screen does before it uploads all edits
        val tag = writeNote("Plants", "Roots take up water")
        valueOf(session.promiseUploadAllNoteEdits {})
        val uploaded = serverNotes().single()
        assertEquals("Plants", uploaded.get("name").asString)
        // The first upload makes version 1, and the later upload after the rename makes version 2.
        assertEquals(1, uploaded.get("version").asLong)

        var listed: List<NoteTag> = emptyList()
        valueOf(session.promiseListNotes(course.id) { listed = it.data })
        assertEquals(uploaded.get("id").asLong, listed.single().remoteId)

        // Without its local body (as after a cache clean-up) the note is downloaded when opened.
        val body = LocalFileManager.getNoteDataFile(app, session.signedInUser.token.server.id, session.signedInUser.user.userId, tag.localId)
        // Checking delete() proves the body existed, so the open below must take the download
        // path.
        assertTrue(body.delete())
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        assertEquals("Roots take up water", text(0))

        // Renamed while open, as from the editor: the open note takes the new title.
        assertEquals("Leaves", valueOf(session.promiseRenameNote(tag.localId, "Leaves")).title)
        assertEquals("Leaves", session.note.title)
        session.closeNote()
        valueOf(session.promiseUploadAllNoteEdits {})
        assertEquals("Leaves", serverNotes().single().get("name").asString)
        assertEquals(2, serverNotes().single().get("version").asLong)

        assertEquals(tag.localId, valueOf(session.promiseDeleteNote(tag.localId)))
        session.resumeWorkers() // the note uploader's first round deletes the server copy
        // The server copy is only flagged as deleted and is still returned, so single() holds. The
        // deletion is done by a worker, so this waits for it.
        awaitThat { serverNotes().single().get("is_deleted").asBoolean }
        var afterDelete: List<NoteTag>? = null
        valueOf(session.promiseListNotes(course.id) { afterDelete = it.data })
        // Listing leaves out the deleted note.
        assertEquals(emptyList<NoteTag>(), afterDelete)
    }

    @Test
    fun editsOnAStaleVersionAreRefusedAndKeptAsACopy() {
        session.suspendWorkers()
        val tag = writeNote("Plants", "Roots take up water")
        valueOf(session.promiseUploadAllNoteEdits {})
        val remoteId = serverNotes().single().get("id").asLong
        // This device edits version 1 while another device uploads version 2; the note stays open, as at sign-out.
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        // Adding an empty card and saving makes the local note differ from version 1.
        session.note.add(session.createTextClip(0xff000000.toInt(), 0xffffffff.toInt()))
        valueOf(session.note.promiseSaveImmediate())
        uploadFromAnotherDevice(remoteId, 2, "Stems carry water")

        valueOf(session.promiseUploadAllNoteEdits {})
        assertTrue(session.existsConflictNotes())
        // The refused upload leaves the other device's version 2 on the service.
        assertEquals(2, serverNotes().single().get("version").asLong)

        val message = valueOf(session.promiseResolveNoteEditConflicts())
        assertFalse(session.existsConflictNotes())
        // The open note goes on as the copy.
        val openCopy = session.note.id to session.note.title
        session.closeNote()
        var listed: List<NoteTag> = emptyList()
        valueOf(session.promiseListNotes(course.id) { listed = it.data })
        // The service's version 2 is listed again beside the local copy of this device's edits.
        assertEquals("Plants", listed.single { it.remoteId == remoteId }.title)
        // The copy has not been uploaded yet, so its remote id is 0.
        val copy = listed.single { it.remoteId == 0L }
        assertNotEquals("Plants", copy.title)
        assertTrue(message, message.contains(copy.title))
        assertEquals(copy.localId to copy.title, openCopy)
        valueOf(session.promiseOpenNote(copy.localId, course) {})
        // Two cards: the one from version 1 and the empty one added on this device.
        assertEquals(2, session.note.count)
        session.closeNote()

        valueOf(session.promiseUploadAllNoteEdits {})
        assertEquals(setOf("Plants", copy.title), serverNotes().map { it.get("name").asString }.toSet())
    }

    @Test
    fun missingNotesFailWithoutLeavingANoteOpen() {
        // 999 is a local id that no note has.
        val missingRename = outcomeOf(session.promiseRenameNote(999, "Leaves")).exception
        assertTrue(missingRename.toString(), missingRename is NoteFileNotFoundException)

        session.suspendWorkers() // the note stays local only
        val tag = writeNote("Plants", "Roots take up water")
        val body = LocalFileManager.getNoteDataFile(app, session.signedInUser.token.server.id, session.signedInUser.user.userId, tag.localId)
        assertTrue(body.delete())
        val missingBody = outcomeOf(session.promiseOpenNote(tag.localId, course) {}).exception
        assertTrue(missingBody.toString(), missingBody is NoteFileNotFoundException)
        assertFalse(session.note.isOpened)
        assertEquals(NoteState.Closed, session.noteState)
    }

    @Test
    fun openingTakesTheServiceNewerVersionUnlessEditedHere() {
        session.suspendWorkers()
        val tag = writeNote("Plants", "Roots take up water")
        valueOf(session.promiseUploadAllNoteEdits {})
        val remoteId = serverNotes().single().get("id").asLong
        uploadFromAnotherDevice(remoteId, 2, "Leaves make sugar")
        // With no local edits, opening takes the service's version 2 instead of the local version
        // 1.
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        assertEquals(listOf("Leaves make sugar"), session.note.map { (it as TextClip).gadgets.text.text })

        // Edited here on version 2 while the service went on to version 4: the edits open as a copy.
        session.note.add(session.createTextClip(0xff000000.toInt(), 0xffffffff.toInt()))
        valueOf(session.note.promiseSaveImmediate())
        session.closeNote()
        uploadFromAnotherDevice(remoteId, 3, "Stems carry water")
        uploadFromAnotherDevice(remoteId, 4, "Flowers make seeds")
        val message = valueOf(session.promiseOpenNote(tag.localId, course) {})
        // The edits open under a new local id. The original keeps the service's version.
        assertNotEquals(tag.localId, session.note.id)
        assertTrue(message, message.contains(session.note.title))
        // The copy holds the edits made on version 2 (the empty card), not the service's version
        // 4.
        assertEquals(listOf("Leaves make sugar", ""), session.note.map { (it as TextClip).gadgets.text.text })
    }

    @Test
    fun noteIsCopiedWithItsCards() {
        session.suspendWorkers()
        writeNote("Plants", "Roots take up water")
        valueOf(session.promiseUploadAllNoteEdits {})
        var listed: List<NoteTag> = emptyList()
        valueOf(session.promiseListNotes(course.id) { listed = it.data })
        // Copied from the editor with a card not saved yet: the copy has it too.
        valueOf(session.promiseOpenNote(listed.single().localId, course) {})
        // This card is not saved, so the copy has to come from the open note in memory.
        session.note.add(session.createTextClip(0xff000000.toInt(), 0xffffffff.toInt()).apply { gadgets.text.setText("Stems carry water") })

        // The suffix is appended to the title: "Plants" becomes "Plants (copy)".
        valueOf(session.promiseCopyNote(listed.single(), course.id, " (copy)"))
        session.closeNote()
        valueOf(session.promiseListNotes(course.id) { listed = it.data })
        val copy = listed.single { it.title == "Plants (copy)" }
        valueOf(session.promiseOpenNote(copy.localId, course) {})
        assertEquals(listOf("Roots take up water", "Stems carry water"), session.note.map { (it as TextClip).gadgets.text.text })
        session.closeNote()
        valueOf(session.promiseUploadAllNoteEdits {})
        assertEquals(setOf("Plants", "Plants (copy)"), serverNotes().map { it.get("name").asString }.toSet())
    }

    @Test
    fun deletingTheOpenLocalNoteClosesAndRemovesIt() {
        session.suspendWorkers() // the note stays local only
        val tag = writeNote("Plants", "Roots take up water")
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        val dir = LocalFileManager.getNoteDir(app, session.signedInUser.token.server.id, session.signedInUser.user.userId, tag.localId)
        assertTrue(dir.exists())

        valueOf(session.promiseDeleteNote(tag.localId))
        assertFalse(session.note.isOpened)
        assertFalse(dir.exists())
        var listed: List<NoteTag>? = null
        valueOf(session.promiseListNotes(course.id) { listed = it.data })
        assertEquals(emptyList<NoteTag>(), listed)
    }
    @Test
    fun openNoteIsKeptWhenTheActivityIsRecreated() {
        val tag = writeNote("Plants", "Roots take up water", "Leaves make sugar")
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        val texts = session.note.map { (it as TextClip).gadgets.text.text }
        val parcel = Parcel.obtain()
        parcel.writeParcelable(session.saveInstanceState(), 0)
        // Rewound so the read starts at the beginning of the parcel.
        parcel.setDataPosition(0)

        val restored = UserSession.restoreInstanceState(parcel.readParcelable(UserSession.SavedState::class.java.classLoader), app.userSessionCore!!)
        try {
            assertEquals(NoteState.Opened, restored.noteState)
            assertEquals(tag.localId, restored.note.id)
            assertEquals(course.id, restored.note.course!!.id)
            assertEquals(texts, restored.note.map { (it as TextClip).gadgets.text.text })
        } finally {
            // The restored session is shut down even on failure, so it does not outlive the test.
            restored.shutDown()
            parcel.recycle()
        }
    }

    @Test
    fun freeNoteIsUploadedAndListedAmongFreeNotes() {
        session.suspendWorkers()
        // Course id 0 makes a free note, which is listed apart from any course.
        val tag = valueOf(session.promiseCreateNote(0, "Memo"))
        valueOf(session.promiseUploadAllNoteEdits {})

        var listed: List<NoteTag> = emptyList()
        valueOf(session.promiseListFreeNotes { listed = it.data })
        assertEquals(tag.localId, listed.single().localId)
        // A non-zero remote id shows that the free note was uploaded.
        assertNotEquals(0L, listed.single().remoteId)
        var inCourse: List<NoteTag>? = null
        valueOf(session.promiseListNotes(course.id) { inCourse = it.data })
        assertEquals(emptyList<NoteTag>(), inCourse)
    }

    /** A screen that shows the conflict dialog and takes its result, as the desktop does. */
    class ConflictDialogHost : AppCompatActivity(), HandleNoteEditConflictDialogFragment.OnCompletedListener {
        var result: Result<String>? = null
        override fun onHandleNoteEditConflictCompleted(result: Result<String>) { this.result = result }
    }

    @Test
    fun conflictDialogClosesWithTheResultThatCameWhileItsScreenWasPaused() {
        // The view models' factory keeps the first application in a static; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val host = Robolectric.buildActivity(ConflictDialogHost::class.java).setup()
        host.pause() // still shown, under another window
        val dialog = HandleNoteEditConflictDialogFragment.newInstance()
        dialog.show(host.get().supportFragmentManager, null)
        // The dialog must be added before ViewModelProviders.of(dialog) can give its view model.
        host.get().supportFragmentManager.executePendingTransactions()
        val result = ViewModelProviders.of(dialog).get(HandleNoteEditConflictDialogViewModel::class.java).result
        // The result arrives while the host is paused.
        awaitThat { result.value != null }
        shadowOf(Looper.getMainLooper()).idle()

        // Resuming lets the held result reach the host.
        host.resume()
        awaitThat { host.get().result != null }
        assertEquals(null, host.get().result!!.exception)
        assertFalse(dialog.isAdded)
    }
}
