package tv.dratenix.loilonote.editor

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.squareup.otto.Subscribe
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import tv.dratenix.loilonote.DrateNixNoteActivity
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.desktop.DesktopFrameFragment
import tv.dratenix.loilonote.host.AppHost
import tv.dratenix.loilonote.host.AppHost.Companion.app
import tv.dratenix.loilonote.host.AppHost.Companion.content
import tv.dratenix.loilonote.host.AppHost.Companion.waitFor
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.session.PublishState
import tv.dratenix.loilonote.session.SubmitDocumentEvent
import tv.dratenix.loilonote.submission.SubmissionDocumentToolFragment
import tv.dratenix.loilonote.submission.SubmissionHostFragment
import tv.dratenix.loilonote.ui.FlipTextureView
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Result
import tv.dratenix.stubs.server.NoteService

/** Ink drawn by touch, in the card editor and on a submitted document, in the app started as the host starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.TABLET)
class EditorInkJobsTest {
    /**
     * Port 0 lets the server take any free port; the app is then pointed at whatever port it got,
     * through server.port.
     */
    private lateinit var server: MockWebServer
    private lateinit var activity: DrateNixNoteActivity
    private val course = Course(301, 101, "Class 1-A", 201, "Science")

    @Before
    fun start() {
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        activity = AppHost.startApp("http://127.0.0.1:${server.port}")
    }

    @After
    fun stop() {
        // The window goes, and with it the editor's surface and its renderer thread; the session's workers stop.
        activity.windowManager.removeViewImmediate(activity.window.decorView)
        app.promiseFullySignOut().value()
        // The choreographer's pause is static state, so a test that paused it must not leave the
        // next test paused.
        ShadowChoreographer.setPaused(false)
        server.shutdown()
    }

    /**
     * Blocks the test on a promise. Its result arrives through the main looper, so the looper is
     * stepped rather than waited on.
     */
    private fun <T> Promise<T>.value(): T {
        val result = AtomicReference<Result<T>>()
        finish { result.set(it.asResult()) }.submit()
        step { result.get() != null }
        // A failed promise throws its own exception here, so the test fails with the app's error
        // and not a null value.
        return result.get().let { it.exception?.let { e -> throw e }; it.value }
    }

    /** The editor's animations never let the main looper idle: its time goes on in frames while the renderer draws. */
    private fun step(frames: Int = 1500, condition: () -> Boolean) {
        // 1500 frames of 20 ms give 30 s of looper time, and at least 7.5 s of real time from the
        // 5 ms sleeps. The condition is checked before each frame and once more after the last.
        repeat(frames) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The real sleep gives the renderer and worker threads time to run between frames.
            Thread.sleep(5)
        }
        check(condition()) { "Timed out waiting." }
    }

    /** Lets the app's double-tap guard (ClickBacklash) pass the next click. */
    private fun pause() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }

    private fun signIn(user: String) {
        AppHost.signIn(activity, user)
        waitFor { content(activity) is DesktopFrameFragment }
        // From the desktop on, frames follow the looper's clock, which step moves 20 ms at a time.
        ShadowChoreographer.setPaused(true)
    }

    private val editor get() = content(activity) as EditorFrameFragment
    /**
     * Depth-first, a parent before its children, so nested child fragments are found too.
     */
    private fun fragments(fm: FragmentManager = activity.supportFragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
    /**
     * Throws unless exactly one DrawToolFragment is resumed.
     */
    private fun drawButton(id: Int) = fragments().single { it is DrawToolFragment && it.isResumed }.view!!.findViewById<View>(id)
    /**
     * The first FlipTextureView in a depth-first walk, or null if there is none.
     */
    private fun flipView(v: View = activity.window.decorView): FlipTextureView? =
        v as? FlipTextureView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { flipView(g.getChildAt(it)) } }

    /** A note with a drawing card, its card opened in the editor as a tap on the desktop opens it, and the pen picked in the palette. */
    private fun drawOnANewCard(): NoteTag {
        val session = app.userSession!!
        val tag = session.promiseCreateNote(course.id, "Plants").value()
        session.promiseOpenNote(tag.localId, course) {}.value()
        val card = session.createDrawnClip()
        session.note.add(card)
        activity.onDesktopFrameClipClicked(card.id)
        // The editor counts as ready only once its circle indicator is no longer visible.
        step { content(activity) is EditorFrameFragment && editor.view!!.findViewById<View>(R.id.editor_frame_circle_indicator).visibility != View.VISIBLE }
        editor.view!!.findViewById<View>(R.id.editor_tool_draw_button).performClick()
        step { (editor.childFragmentManager.findFragmentById(R.id.editor_frame_tool_host) as? DrawToolFragment)?.isResumed == true }
        // The previous click was the draw button, so the app's guard must be passed first.
        pause()
        drawButton(R.id.draw_control_pen_tool_button).performClick()
        val palette = { editor.childFragmentManager.fragments.filterIsInstance<DrawPaletteFragment>().singleOrNull() }
        step { palette()?.dialog?.isShowing == true }
        palette()!!.dialog!!.findViewById<View>(R.id.draw_palette_pen_button).performClick()
        val outside = palette()!!.dialog!!.findViewById<View>(R.id.draw_palette_outside)
        val t = SystemClock.uptimeMillis()
        // A touch down on the palette's outside area alone closes it, keeping the pen chosen
        // above.
        outside.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        step { palette() == null }
        return tag
    }

    /** A stroke across the page by touch; it is kept once undo turns on. */
    private fun stroke(y: Float) {
        val flip = flipView()!!
        val t = SystemClock.uptimeMillis()
        // Each point is 40 px right and 5 px down from the last, 10 ms apart: x runs 300 to 660, y
        // runs from y to y + 45, over 90 ms.
        val touch = { action: Int, i: Int -> flip.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 300f + i * 40, y + i * 5, 0)) }
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..8).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 9)
        step { drawButton(R.id.draw_control_undo_button).isEnabled }
    }

    @Test
    fun strokesAreUndoneAndRedone() {
        signIn("teacher")
        drawOnANewCard()
        stroke(200f)
        stroke(300f)
        val undo = drawButton(R.id.draw_control_undo_button)
        val redo = drawButton(R.id.draw_control_redo_button)

        // Two strokes, undo one: redo turns on.
        undo.performClick()
        step { redo.isEnabled }
        // Undo the second: nothing is left to undo.
        undo.performClick()
        step { !undo.isEnabled }
        // Redo one: there is one stroke and one redo left, so undo, redo and clear are all on.
        redo.performClick()
        step { undo.isEnabled }

        assertEquals(listOf(true, true, true), listOf(undo.isEnabled, redo.isEnabled, drawButton(R.id.draw_control_clear_button).isEnabled))
    }

    @Test
    fun drawingIsClearedAfterTheConfirmDialog() {
        signIn("teacher")
        drawOnANewCard()
        stroke(200f)
        stroke(300f)
        val clear = drawButton(R.id.draw_control_clear_button)
        // The last click was the pen, so the guard is waited out before clear.
        pause()

        clear.performClick()
        step { editor.childFragmentManager.fragments.any { it is ConfirmClearDrawnDialogFragment } }
        val confirm = editor.childFragmentManager.fragments.first { it is ConfirmClearDrawnDialogFragment } as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Clear turns off once nothing is drawn.
        step { !clear.isEnabled }
    }

    @Test
    fun strokesDrawnBeforeDoneAreStoredOnTheCardAndFoundAfterReopening() {
        signIn("teacher")
        val tag = drawOnANewCard()
        listOf(200f, 300f, 400f).forEach { stroke(it) }
        pause()
        // Done puts the strokes on the card as its drawn gadget.
        drawButton(R.id.draw_control_done_button).performClick()
        step { editor.childFragmentManager.findFragmentById(R.id.editor_frame_tool_host) is EditorToolFragment }
        val session = app.userSession!!
        step { session.note[0].gadgets.drawn != null }

        // The note is saved at once, then closed and reopened, so the drawing is read back from
        // its asset file.
        session.note.promiseSaveImmediate().value()
        session.closeNote()
        session.promiseOpenNote(tag.localId, course) {}.value()
        val drawn = session.note[0].gadgets.drawn!!.asset!!
        val file = LocalFileManager.getAssetDataFile(app, session.signedInUser.token.server.id, drawn.localId, drawn.extension!!)
        // One entry in the drawing's zip for each of the three strokes.
        assertEquals(3, DrawSerializer.unzip(file).contents.count())
    }

    @Test
    fun textToolKeepsATextCardsOwnFontSizeAndColour() {
        signIn("teacher")
        val session = app.userSession!!
        val tag = session.promiseCreateNote(course.id, "Plants").value()
        session.promiseOpenNote(tag.localId, course) {}.value()
        // A size and a colour that the tool's lists do not hold.
        val card = session.createTextClip(Color.rgb(20, 40, 60), Color.WHITE).apply { gadgets.text.fontSize = 35f }
        session.note.add(card)
        activity.onDesktopFrameClipClicked(card.id)
        step { content(activity) is EditorFrameFragment && editor.view!!.findViewById<View>(R.id.editor_frame_circle_indicator).visibility != View.VISIBLE }
        pause()
        editor.view!!.findViewById<View>(R.id.editor_tool_text_button).performClick()
        // A width above zero shows the tool's font size control has been laid out.
        step { fragments().any { it is TextToolFragment && it.isResumed && it.view!!.findViewById<View>(R.id.text_tool_font_size).width > 0 } }
        pause()

        // Opening the tool must not move the card onto the nearest size or colour in its lists.
        assertEquals(35f to Color.rgb(20, 40, 60), card.gadgets.text.fontSize to card.gadgets.text.foreColor)
    }

    @Test
    fun annotatedSubmittedDocumentTurnsSendBackAllOn() {
        // The assignment, and a student's submission to it, made through the session as the screens make them.
        app.promiseSignIn(Credential("demo", "teacher", "teacher-pass")).value()
        val assignment = app.userSession!!.promiseMakeNewSubmission(course.id, "Homework").value()
        app.promiseFullySignOut().value()
        app.promiseSignIn(Credential("demo", "student1", "student1-pass")).value()
        val student = app.userSession!!
        val submitted = AtomicReference<PublishState>()
        // Only the end of the upload is kept; RUNNING events are passed over.
        val uploads = object { @Subscribe fun onSubmitted(e: SubmitDocumentEvent) { if (e.publishState != PublishState.RUNNING) submitted.set(e.publishState) } }
        app.busRegister(uploads)
        student.reserveSubmitDocument(course.id, assignment.headline.number, listOf(student.createTextClip(Color.BLACK, Color.WHITE)))
        step { submitted.get() != null }
        // Unsubscribed before signing out, so later events of this kind are not recorded.
        app.busUnregister(uploads)
        app.promiseFullySignOut().value()

        signIn("teacher")
        activity.onDesktopFrameSubmissionSelected(assignment)
        val host = { content(activity) as? SubmissionHostFragment }
        val sendBackAll = { host()!!.view!!.findViewById<View>(R.id.submission_header_collective_send_back) }
        step { host()?.viewSource?.items?.any { it.document != null } == true && sendBackAll().isShown }
        // With nothing annotated yet, send back all starts off.
        assertEquals(false, sendBackAll().isEnabled)
        host()!!.onSubmissionItemClicked(host()!!.viewSource!!.items.first { it.document != null }.toDocumentSource(false)!!)
        val tool = { fragments().singleOrNull { it is SubmissionDocumentToolFragment && it.isResumed }?.view }
        step { tool() != null && activity.findViewById<View>(R.id.submission_document_frame_circle_indicator).visibility != View.VISIBLE }
        pause()
        tool()!!.findViewById<View>(R.id.submission_document_tool_annotation_button).performClick()
        step { fragments().any { it is DrawToolFragment && it.isResumed } }
        stroke(300f)
        pause()
        drawButton(R.id.draw_control_done_button).performClick()
        // Done returns to the document tool.
        step { tool() != null }
        pause()
        tool()!!.findViewById<View>(R.id.submission_document_tool_back_button).performClick()

        // Back on the list, the one annotated document turns send back all on.
        step { sendBackAll().isShown && sendBackAll().isEnabled }
    }
}
