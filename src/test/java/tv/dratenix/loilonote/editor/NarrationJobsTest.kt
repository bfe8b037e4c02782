package tv.dratenix.loilonote.editor

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import tv.dratenix.loilonote.DrateNixNoteActivity
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.desktop.ClipView
import tv.dratenix.loilonote.desktop.DesktopFrameFragment
import tv.dratenix.loilonote.desktop.DesktopView
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.editor.recording.RecordingFragment
import tv.dratenix.loilonote.host.AppHost
import tv.dratenix.loilonote.host.AppHost.Companion.app
import tv.dratenix.loilonote.host.AppHost.Companion.content
import tv.dratenix.loilonote.host.AppHost.Companion.waitFor
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.ui.FlipTextureView
import tv.dratenix.stubs.server.NoteService

/** A narration recorded on a card in the card editor, in the app started as the host starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.TABLET)
class NarrationJobsTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: DrateNixNoteActivity

    /** A tablet with a microphone, the app allowed to use it. */
    @Before
    fun start() {
        // The microphone and the recording permission are set before the app starts.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        activity = AppHost.startApp("http://127.0.0.1:${server.port}")
        AppHost.signIn(activity, "teacher")
        waitFor { content(activity) is DesktopFrameFragment }
    }

    @After
    fun stop() {
        activity.windowManager.removeViewImmediate(activity.window.decorView)
        // The choreographer's pause is static, so this test's pause must not carry into the next
        // one.
        ShadowChoreographer.setPaused(false)
        server.shutdown()
    }

    private fun fragments(fm: FragmentManager = activity.supportFragmentManager): List<Fragment> =
            fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
    /**
     * The view itself, then its children depth-first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * The first shown TextView whose text is exactly the one given.
     */
    private fun shown(text: String) = views(activity.window.decorView).firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == text }

    /** The editor's animations never let the main looper idle: its time goes on in steps. */
    private fun step(ms: Long = 20, condition: () -> Boolean) {
        // The limit is 60 s of real time. Each turn moves the looper by ms and sleeps 5 ms, so the
        // app's threads can run.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting." }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            Thread.sleep(5)
        }
    }

    /** A tap past the app's guard against quick repeated taps (ClickBacklash, on real time). */
    private fun tap(view: View) {
        // 510 ms of real time gets the tap past the guard.
        Thread.sleep(510)
        var clickable = view
        // A text found by shown is often a label inside the control that takes the click, so the
        // tap goes to the nearest view with a click listener.
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as View
        clickable.performClick()
    }

    private fun tap(text: String) {
        step { shown(text) != null }
        tap(shown(text)!!)
    }

    private val session get() = app.userSession!!
    private val recording get() = fragments().singleOrNull { it is RecordingFragment && it.isResumed }?.view
    private val flip get() = views(activity.window.decorView).filterIsInstance<FlipTextureView>().single()

    /** Menu, the course, then the note of that title: made new (named in the dialog) unless it is listed. */
    private fun openNote(title: String, new: Boolean) {
        // With a note open, the desktop shows that note, so the menu has to be opened first.
        if (session.note.isOpened) tap(activity.findViewById<View>(R.id.desktop_frame_main_menu_button))
        // The menu opens on the course of the open note, or on the list of courses.
        step { shown("Create a new note") != null || shown("Science") != null }
        // "Science" is tapped only when the menu shows the list of courses.
        if (shown("Create a new note") == null) tap("Science")
        if (new) {
            tap("Create a new note")
            step { fragments().any { (it as? DialogFragment)?.dialog is AlertDialog } }
            // The name dialog is the first dialog fragment that holds an AlertDialog.
            val dialog = fragments().filterIsInstance<DialogFragment>().first { it.dialog is AlertDialog }.dialog as AlertDialog
            dialog.findViewById<TextView>(R.id.layout_edittext_with_alert_edittext)!!.text = title
            tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        } else {
            tap(title)
        }
        // Done only when the named note is the open one and the desktop is back.
        step { session.note.isOpened && session.note.title == title && content(activity) is DesktopFrameFragment }
    }

    /** The narration's sound file, as the card keeps it, and its length in milliseconds. */
    private fun narrationMillis(): Long {
        val asset = session.note[0].gadgets.narration!!.asset!!
        val file = LocalFileManager.getAssetDataFile(app, session.signedInUser.token.server.id, asset.localId, asset.extension!!)
        // The retriever gives the duration in milliseconds as text. The stream is closed after it
        // is read.
        return FileInputStream(file).use { input ->
            MediaMetadataRetriever().run { setDataSource(input.fd); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong() }
        }
    }

    @Test
    fun narrationRecordedOnACardIsPlayedKeptAndFoundAfterReopening() {
        openNote("Plants", new = true)
        tap(activity.findViewById<View>(R.id.desktop_frame_drawing_button))
        // The card, once it has slid into place, tapped on the desktop, opens in the editor.
        val desktop = views(activity.window.decorView).filterIsInstance<DesktopView>().single()
        val card = { views(desktop).filterIsInstance<ClipView>().firstOrNull { it.clip?.clipTransition == null && it.width > 0 } }
        step { card() != null }
        // Paused only after the card has settled, so its slide has already run.
        ShadowChoreographer.setPaused(true)
        AppHost.tapOnDesktop(desktop, card()!!)
        val editor = { content(activity) as EditorFrameFragment }
        step { content(activity) is EditorFrameFragment && editor().view!!.findViewById<View>(R.id.editor_frame_circle_indicator).visibility != View.VISIBLE }

        // Recording, Record, two seconds on the host's clock, Stop.
        tap(editor().view!!.findViewById<View>(R.id.editor_tool_recording_button))
        step { recording != null }
        tap("Record")
        // The take's length follows the looper's clock and not real time: these 2 s give 2000 ms
        // in the file, though Stop's tap sleeps 510 ms of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        tap("Stop")
        val play = recording!!.findViewById<View>(R.id.editor_tool_recording_play_button)
        step { play.isShown }

        // Play runs to the card's end.
        tap(play)
        step { flip.playController.isPlaying }
        // Playback is stepped 100 ms at a time until it completes.
        step(100) { flip.playController.isCompleted && !flip.playController.isPlaying }

        tap("Use")
        step { recording == null }
        assertEquals(2000L, narrationMillis())

        // Back to the desktop; another note opened, which closes this one, then this one again.
        tap(editor().view!!.findViewById<View>(R.id.editor_tool_back_button))
        step { content(activity) is DesktopFrameFragment }
        ShadowChoreographer.setPaused(false)
        // Opening another note closes this one, so reopening it reads the narration back from
        // storage.
        openNote("Animals", new = true)
        openNote("Plants", new = false)
        assertEquals(2000L, narrationMillis())
    }

    @Test
    fun recordingToolKeepsTheCardsDurationAndARetakeLeavesNoPreviewOnTheCard() {
        openNote("Plants", new = true)
        tap(activity.findViewById<View>(R.id.desktop_frame_drawing_button))
        val desktop = views(activity.window.decorView).filterIsInstance<DesktopView>().single()
        val card = { views(desktop).filterIsInstance<ClipView>().firstOrNull { it.clip?.clipTransition == null && it.width > 0 } }
        step { card() != null }
        // A card of 7.5 s, between two of the tool's preset durations.
        session.note[0].durationUs = 7_500_000L
        ShadowChoreographer.setPaused(true)
        AppHost.tapOnDesktop(desktop, card()!!)
        val editor = { content(activity) as EditorFrameFragment }
        step { content(activity) is EditorFrameFragment && editor().view!!.findViewById<View>(R.id.editor_frame_circle_indicator).visibility != View.VISIBLE }

        tap(editor().view!!.findViewById<View>(R.id.editor_tool_recording_button))
        step { recording?.findViewById<View>(R.id.editor_tool_recording_duration_spinner)?.width ?: 0 > 0 }
        // A further 200 ms after the spinner is laid out, in case the tool changes the duration
        // once it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(7_500_000L, session.note[0].durationUs)

        // A take, Retake (confirmed), then Done.
        tap("Record")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap("Stop")
        step { shown("Retake") != null }
        tap("Retake")
        step { fragments().any { it is ConfirmDialogFragment } }
        // The retake is confirmed in the dialog.
        tap(((fragments().first { it is ConfirmDialogFragment } as DialogFragment).dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        step { shown("Record") != null }
        // Done with no new take.
        tap(recording!!.findViewById<View>(R.id.editor_tool_recording_done_button))
        step { recording == null }
        assertNull(session.note[0].gadgets.temporaryNarration)
    }
}
