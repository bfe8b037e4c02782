/*
 * Drives the activity against a NoteService server to check when the screen receiver opens. A
 * teacher who shares from the editor keeps the editor, a student gets the receiver when a teacher
 * shares, each layer update refreshes a shared page once, and a comparison item survives a parcel
 * round trip. The listener collects every Start command posted on the app's bus from start() until
 * stop(), which then signs out fully and shuts the server down. idleUntil advances the main
 * looper's clock in 20 ms steps, because the tests pause the choreographer while the editor
 * animates. In the student tests, the teacher's share is sent straight to the server over HTTP.
 */
package tv.dratenix.loilonote.screen_sharing

import android.os.Looper
import android.os.Parcel
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import com.squareup.otto.Subscribe
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import tv.dratenix.loilonote.DrateNixNoteActivity
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.editor.EditorFrameFragment
import tv.dratenix.loilonote.host.AppHost
import tv.dratenix.loilonote.host.AppHost.Companion.app
import tv.dratenix.loilonote.host.AppHost.Companion.content
import tv.dratenix.loilonote.host.AppHost.Companion.waitFor
import tv.dratenix.loilonote.main_menu.QueryNoteNameDialogFragment
import tv.dratenix.loilonote.model.DocumentAnnotationLayerUpdatedEvent
import tv.dratenix.loilonote.model.DocumentExtensionLayerUpdatedEvent
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.model.clip.Slide
import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.loilonote.session.ScreenSharingEvent
import tv.dratenix.stubs.server.NoteService

/** Screen sharing in the course: the receiver opens on the receiving students' apps only. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.TABLET)
class ScreenSharingTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: DrateNixNoteActivity
    /**
     * A concurrent list, so the subscriber can add to it while a test iterates it.
     */
    private val starts = CopyOnWriteArrayList<ScreenSharingCommands.Start>()
    private val listener = object {
        // Only Start commands are kept, and other commands are ignored.
        @Subscribe fun onScreenSharing(e: ScreenSharingEvent) { (e.command as? ScreenSharingCommands.Start)?.let { starts.add(it) } }
    }

    @Before
    fun start() {
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        activity = AppHost.startApp("http://127.0.0.1:${server.port}")
        app.busRegister(listener)
    }

    @After
    fun stop() {
        // Unregistered before the sign-out.
        app.busUnregister(listener)
        // signed out as the app signs out, which ends the sharing and the notifications
        val out = AtomicBoolean()
        // The flag is set in the finish callback and waited for by stepping the looper.
        app.promiseFullySignOut().finish { out.set(true) }.submit()
        idleUntil { out.get() }
        server.shutdown()
    }

    /**
     * Lists every view in pre-order, the root included.
     */
    private fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Lists the fragments of every manager, descending into child fragment managers.
     */
    private fun fragments(manager: FragmentManager = activity.supportFragmentManager): List<Fragment> =
            manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** A click past the app's click backlash (500 ms). */
    private fun click(view: View) {
        Thread.sleep(600)
        view.performClick()
    }

    private fun clickText(text: String) {
        // Finds the first shown TextView with exactly this text, then climbs to its clickable
        // ancestor.
        var view: View? = views(activity.window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }
        while (!view!!.isClickable) view = view.parent as? View
        click(view)
    }

    /** Signs in and opens a new note of the class's Science course, as the main menu does, until the app has joined the lesson. */
    private fun openCourseNote(user: String) {
        AppHost.signIn(activity, user)
        waitFor { AppHost.visibleControls(activity.window.decorView).contains("TextView: Science") }
        clickText("Science")
        waitFor { AppHost.visibleControls(activity.window.decorView).contains("TextView: Create a new note") }
        clickText("Create a new note")
        waitFor { fragments().any { it is QueryNoteNameDialogFragment } }
        val dialog = fragments().first { it is QueryNoteNameDialogFragment }.let { (it as QueryNoteNameDialogFragment).dialog as AlertDialog }
        dialog.findViewById<TextView>(R.id.layout_edittext_with_alert_edittext)!!.text = "Lesson"
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        // The join-lesson label being shown marks the end of the wait, which steps the clock
        // instead of using waitFor.
        idleUntil { AppHost.visibleControls(activity.window.decorView).contains("TextView: " + activity.getString(R.string.join_lesson)) }
    }

    /** Steps the main looper's clock (its delayed messages, and frames where the editor's endless animations pause the choreographer). */
    private fun idleUntil(done: () -> Boolean) {
        // Runs at most 1500 checks, each followed by 20 ms of looper time and a 5 ms sleep. That
        // is 30 s of looper time and at least 7.5 s of real time.
        repeat(1500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    private fun receiverShown() = fragments().any { it is ScreenReceiverFrameFragment }

    @Test
    fun sharingTeachersEditorStaysInFront() {
        openCourseNote("teacher")
        // The drawing button adds one drawn card to the note.
        click(content(activity)!!.view!!.findViewById(R.id.desktop_frame_drawing_button))
        waitFor { app.userSession!!.note.count == 1 }
        // Paused before the editor opens, so its animations move only as idleUntil steps.
        ShadowChoreographer.setPaused(true)
        // Opens the card through the activity's handler, by its id.
        activity.onDesktopFrameClipClicked(app.userSession!!.note[0].id)
        idleUntil { activity.findViewById<View>(R.id.editor_tool_screen_sharing_button)?.isShown == true }

        click(activity.findViewById(R.id.editor_tool_screen_sharing_button))
        // the start comes back over the teacher's own notification channel, as the publisher's
        idleUntil { starts.isNotEmpty() }
        // Gives the receiver up to 50 checks (49 steps, 980 ms of looper time) to appear. Ending
        // when the count runs out lets the assertions show that it did not appear.
        var frames = 50
        idleUntil { receiverShown() || --frames == 0 }

        // The teacher's own Start is not a receiver start.
        assertTrue(starts.none { it.behavior.isReceiver })
        assertTrue(content(activity) is EditorFrameFragment)
        assertFalse(receiverShown())
    }

    // the teacher's calls, replayed to the stand-in: sign in, then share a page in the course (the page's
    // document itself is not needed for the receiver to open)
    private fun teacherSharesPageOfDocumentOne() {
        val http = OkHttpClient()
        val signIn = http.newCall(Request.Builder().url(server.url("/api/tokens?school_code=demo&user=teacher&password=teacher-pass"))
                .post(RequestBody.create(null, ByteArray(0))).build()).execute().use { JsonParser().parse(it.body()!!.string()).asJsonObject }
        // Shares document 1, page 0, in fullscreen.
        val screen = """{"clientId":"teacher-tablet","publisher":11,"presenter":null,"ready":true,"anonymous":false,"screenWidth":1024,
            "screenHeight":700,"type":"fullscreen","fullscreen":{"document":1,"authorId":11,"page":0,"scale":1,"center":{"x":0.5,"y":0.5}}}"""
        // Posted to course 301's screen_sharing with the token as a query parameter, and the
        // response is closed unread.
        http.newCall(Request.Builder().url(server.url("/api/courses/301/screen_sharing?auth_token=${signIn["token"].asString}"))
                .post(RequestBody.create(MediaType.parse("application/json"), screen)).build()).execute().close()
    }

    @Test
    fun studentsAppShowsTheReceiver() {
        openCourseNote("student1")
        teacherSharesPageOfDocumentOne()

        idleUntil { receiverShown() }
        // Every Start seen on the student's app is a receiver start.
        assertTrue(starts.all { it.behavior.isReceiver })
    }

    @Test
    fun sharedPageIsRefreshedOnceForEachLayerUpdate() {
        openCourseNote("student1")
        teacherSharesPageOfDocumentOne()
        idleUntil { fragments().any { it is FullscreenReceiverPageFragment } }

        // the shown document's one page, as the load binds it
        val page = app.userSession!!.createDrawnClip()
        (fragments().first { it is FullscreenReceiverPageFragment } as FullscreenReceiverPageFragment).slide = Slide(DocumentClips(1, arrayListOf<Clip>(page)), 0).apply { reload() }
        // The slide is set on the receiver page by hand, with one drawn page, and reloaded.
        // refreshes then counts that page's content updates.
        var refreshes = 0
        page.registerObserver(object : LazyLoadingImageSource.Observer { override fun onContentUpdated() { refreshes++ } })

        // Each layer event has to cause exactly one refresh.
        app.busPost(DocumentAnnotationLayerUpdatedEvent(301, 1, 0, 11, "{}"))
        // frames counts down from 10, so idleUntil makes 9 steps (180 ms of looper time) before
        // the count is checked.
        var frames = 10
        idleUntil { --frames == 0 }
        assertEquals(1, refreshes)
        // The extension layer update adds one more refresh, for 2 in total.
        app.busPost(DocumentExtensionLayerUpdatedEvent(301, 1, 0, 11, "{}"))
        frames = 10
        idleUntil { --frames == 0 }
        assertEquals(2, refreshes)
    }

    @Test
    fun comparedAnswerWhoseAuthorIsNotLoadedComesBackFromItsSavedState() {
        val parcel = Parcel.obtain()
        ComparisonPlayerItem(1, 0, 11, 0).writeToParcel(parcel, 0)
        // Rewound so that reading starts at the first byte written.
        parcel.setDataPosition(0)
        // No one is signed in during this test, so nothing about the item is loaded when it is
        // read back.
        assertNotNull(ComparisonPlayerItem.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}
