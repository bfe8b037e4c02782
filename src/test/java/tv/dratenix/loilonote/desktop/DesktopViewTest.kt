package tv.dratenix.loilonote.desktop

import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.dratenix.loilonote.DrateNixNoteActivity
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.host.AppHost
import tv.dratenix.loilonote.host.AppHost.Companion.app
import tv.dratenix.loilonote.host.AppHost.Companion.content
import tv.dratenix.loilonote.host.AppHost.Companion.waitFor
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ClipPort
import tv.dratenix.promise.Promise
import tv.dratenix.series.NodeUtils
import tv.dratenix.stubs.server.NoteService

/** The desktop's cards connected, moved and folded by touch, as a teacher does it on a course note. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.TABLET)
class DesktopViewTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: DrateNixNoteActivity
    private lateinit var tag: NoteTag
    private val course = Course(301, 101, "Class 1-A", 201, "Science")
    private val session get() = app.userSession!!
    private val desktop get() = activity.findViewById<DesktopView>(R.id.desktop_frame_desktop_view)
    private lateinit var first: Clip
    private lateinit var second: Clip

    /**
     * Awaits in short slices inside waitFor rather than blocking once. A promise that yields null
     * makes value!! throw.
     */
    private fun <T> valueOf(promise: Promise<T>): T {
        var value: T? = null
        val done = CountDownLatch(1)
        promise.finish { value = it.asResult().value; done.countDown() }.submit()
        waitFor { done.await(5, TimeUnit.MILLISECONDS) }
        return value!!
    }

    /** Clicks as a user does, past the app's guard against double clicks. */
    private fun click(view: View) {
        Thread.sleep(600)
        view.performClick()
        waitFor { true }
    }

    /** The centre of a card's part as the desktop shows it. */
    private fun centreOf(clip: Clip, partId: Int): PointF {
        val part = desktop.panel.findClipView(clip.id)!!.findViewById<View>(partId)
        // Desktop coordinates of the part's centre, then mapped to the screen. For example, a card
        // at left 100 with a part at left 10 and width 40 gives x 130 before the transform.
        return desktop.scaleTranslation.transformPoint(clip.clipLeft + part.left + part.width / 2f, clip.clipTop + part.top + part.height / 2f)
    }

    private fun touch(action: Int, at: PointF, downTime: Long) {
        // One downTime is shared by every event of a gesture, which ties them into one gesture.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
        desktop.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A finger put down, moved in steps to the point and lifted; without a point, a tap. */
    private fun drag(from: PointF, to: PointF = from) {
        val downTime = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, from, downTime)
        // Five moves, each a fifth further. From x 0 to 100 they land at 20, 40, 60, 80 and 100. A
        // tap has no moves.
        if (to != from) for (step in 1..5) {
            touch(MotionEvent.ACTION_MOVE, PointF(from.x + (to.x - from.x) * step / 5, from.y + (to.y - from.y) * step / 5), downTime)
        }
        touch(MotionEvent.ACTION_UP, to, downTime)
        waitFor { true }
    }

    /** Drags from the first card's connector roll onto the second card. */
    private fun connect() = drag(centreOf(first, R.id.desktop_clip_connector_roll), centreOf(second, R.id.desktop_clip_thumbnail_view))

    @Before
    fun openANoteWithTwoTextCards() {
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        activity = AppHost.startApp("http://127.0.0.1:${server.port}")
        AppHost.signIn(activity, "teacher")
        waitFor { content(activity) is DesktopFrameFragment }
        tag = valueOf(session.promiseCreateNote(course.id, "Plants"))
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        // Each text card needs the text button, then a background in the popup it opens.
        repeat(2) {
            click(activity.findViewById(R.id.desktop_frame_text_button))
            click(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.desktop_text_card_background_1_button))
        }
        // Waits until both cards have finished their transitions, so their positions are final
        // when read.
        waitFor { session.note.count == 2 && session.note.none { it.inClipTransition || it.hasClipTransition } }
        // note[0] is the card added first.
        first = session.note[0]
        second = session.note[1]
    }

    @After
    fun stop() {
        valueOf(app.promiseFullySignOut())
        Thread.sleep(600) // the app's guard against double clicks outlives the test
        server.shutdown()
    }

    @Test
    fun cardsConnectedFromTheRollStayConnectedAfterReopening() {
        // The second card is put below the first, so the connection leaves the first card's bottom.
        val below = centreOf(first, R.id.desktop_clip_thumbnail_view).apply { y += 2 * desktop.panel.findClipView(first.id)!!.height * desktop.scaleTranslation.scaleY }
        // The second card is dragged by its thumbnail to two card heights below the first's
        // centre. With height 150 at scale 0.5, that is 150 screen pixels.
        drag(centreOf(second, R.id.desktop_clip_thumbnail_view), below)
        connect()
        assertSame(second, NodeUtils.getNextOutlet(first))
        assertEquals(ClipPort.BOTTOM, first.outClipPort)
        assertEquals(ClipPort.TOP, second.inClipPort)

        // Saved before closing, so reopening reads the connection back.
        valueOf(session.note.promiseSaveImmediate())
        session.closeNote()
        valueOf(session.promiseOpenNote(tag.localId, course) {})
        waitFor { desktop.panel.childCount == 2 }
        // Reopening makes new card objects, so they are looked up by id.
        assertSame(session.note[second.id], NodeUtils.getNextOutlet(session.note[first.id]!!))
    }

    @Test
    fun groupMovesByItsGrip() {
        connect()
        val from = floatArrayOf(first.clipLeft, first.clipTop, second.clipLeft, second.clipTop)
        val grip = centreOf(first, R.id.desktop_clip_group_grip)
        drag(grip, PointF(grip.x + 100f, grip.y + 60f))
        val scale = desktop.scaleTranslation.scaleX
        // A screen move becomes a desktop move divided by the scale: at scale 2, 100 and 60 pixels
        // move each card by 50 and 30. Both cards move, being one group.
        assertArrayEquals(floatArrayOf(from[0] + 100f / scale, from[1] + 60f / scale, from[2] + 100f / scale, from[3] + 60f / scale),
            floatArrayOf(first.clipLeft, first.clipTop, second.clipLeft, second.clipTop), 0.01f)
        assertSame(second, NodeUtils.getNextOutlet(first))
    }

    @Test
    fun groupFoldsAndUnfoldsByATapOnItsGrip() {
        connect()
        // A drag with no end point is a tap.
        drag(centreOf(first, R.id.desktop_clip_group_grip))
        assertTrue(first.isFolded)
        // The folded card stays laid out but INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, desktop.panel.findClipView(second.id)!!.visibility)

        drag(centreOf(first, R.id.desktop_clip_group_grip))
        assertFalse(first.isFolded)
        assertEquals(View.VISIBLE, desktop.panel.findClipView(second.id)!!.visibility)
    }
}
