/*
 * Starts the app's activity against a NoteService server on a free port, then checks the sign-in
 * screen, a refused password, a sign-in that finishes while the activity is paused, a full sign-in
 * and sign-out, and pointer tracking after a cancelled two-finger gesture. Each test gets a fresh
 * server from start(), and stop() shuts it down. Waits go through AppHost.waitFor, and the screen
 * in front is read with content(activity).
 */
package tv.dratenix.loilonote

import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.DialogFragment
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.squareup.otto.Subscribe
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.dratenix.loilonote.desktop.DesktopFrameFragment
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.host.AppHost
import tv.dratenix.loilonote.host.AppHost.Companion.app
import tv.dratenix.loilonote.host.AppHost.Companion.content
import tv.dratenix.loilonote.host.AppHost.Companion.waitFor
import tv.dratenix.loilonote.model.SignInState
import tv.dratenix.loilonote.sign_in.SignInDialogFragment
import tv.dratenix.loilonote.sign_in.SignInFragment
import tv.dratenix.loilonote.sign_in.SignOutConfirmDialogFragment
import tv.dratenix.loilonote.ui.TrajectoryPointerEvent
import tv.dratenix.loilonote.view_models.SignInDialogViewModel
import tv.dratenix.stubs.server.NoteService

/** The app started as Android starts it, signing in to the note service stand-in and out again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.TABLET)
class DrateNixNoteActivityTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: DrateNixNoteActivity

    @Before
    fun start() {
        // Port 0 lets the server pick a free port, and the activity is then pointed at that port,
        // so the server has to be started first.
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        activity = AppHost.startApp("http://127.0.0.1:${server.port}")
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun startsWithTheSignInScreen() {
        assertEquals(SignInState.SIGNED_OUT, app.signInState)
        assertTrue(content(activity) is SignInFragment)
        // visibleControls lists shown controls as type and text, so this checks that a Sign in
        // button is actually shown, not only that the fragment exists.
        assertTrue(AppHost.visibleControls(activity.window.decorView).contains("Button: Sign in"))
    }

    @Test
    fun wrongPasswordIsRefused() {
        AppHost.signIn(activity, "teacher", "wrong")
        // The refusal comes back from the server asynchronously, so the dialog is waited for
        // before it is read.
        waitFor { activity.supportFragmentManager.fragments.any { it is MessageDialogFragment } }
        val dialog = activity.supportFragmentManager.fragments.first { it is MessageDialogFragment } as DialogFragment
        val message = dialog.dialog!!.findViewById<TextView>(android.R.id.message).text.toString()
        // startsWith lets the shown message carry more text after the resource string, and the
        // message itself is the failure text.
        assertTrue(message, message.startsWith(activity.getString(R.string.incorrect_user_id_or_password)))
        assertEquals(SignInState.SIGNED_OUT, app.signInState)
        assertTrue(content(activity) is SignInFragment)
    }

    @Test
    fun signInThatEndsWhilePausedGoesOnWhenResumed() {
        AppHost.signIn(activity, "teacher")
        // Pausing right after the sign-in is sent makes its result arrive while the activity is
        // paused.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        // Waits until a SignInDialogFragment inside the sign-in screen has a non-null result in
        // its view model, with the activity still paused.
        waitFor {
            content(activity)!!.childFragmentManager.fragments.filterIsInstance<SignInDialogFragment>()
                    .any { ViewModelProviders.of(it).get(SignInDialogViewModel::class.java).result.value != null }
        }
        // The desktop is expected in front only after the resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        waitFor { content(activity) is DesktopFrameFragment }
    }

    @Test
    fun aTapAfterATwoFingerGestureWasCancelledIsDrawn() {
        val taps = mutableListOf<TrajectoryPointerEvent>()
        // Only events whose type is 1 are collected.
        app.busRegister(object { @Subscribe fun on(e: TrajectoryPointerEvent) { if (e.type == 1) taps.add(e) } })
        activity.isPointerTrackingEnabled = true
        activity.setPointerPlaying(true)
        val layout = activity.findViewById<View>(R.id.activity_drate_nix_note_pointer_tracking_layout)
        fun touch(action: Int, vararg ids: Int) {
            val properties = ids.map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
            // Pointer 0 sits at (100, 100) and pointer 1 at (150, 100).
            val coords = ids.map { MotionEvent.PointerCoords().apply { x = 100f + 50 * it; y = 100f } }.toTypedArray()
            // The pointer count and arrays are passed as given, and the event is recycled once it
            // has been dispatched.
            val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, ids.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            layout.dispatchTouchEvent(event)
            event.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, 0)
        // ORing in 1 shifted by ACTION_POINTER_INDEX_SHIFT marks the pointer at index 1 as the one
        // going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1)
        touch(MotionEvent.ACTION_CANCEL, 0, 1)
        // This is a fresh one-finger tap after the cancel, and the wait needs exactly one
        // collected event.
        touch(MotionEvent.ACTION_DOWN, 0)
        touch(MotionEvent.ACTION_UP, 0)
        waitFor { taps.size == 1 }
    }

    @Test
    fun signsInAndOut() {
        AppHost.signIn(activity, "teacher")
        waitFor { content(activity) is DesktopFrameFragment }
        assertEquals(SignInState.PERSONAL_SIGNED_IN, app.signInState)
        // The session's user is the one who signed in.
        assertEquals("teacher", app.userSession!!.signedInUser.user.signInId)

        val desktop = content(activity) as DesktopFrameFragment
        // The handler is called directly instead of tapping, and the confirmation appears as a
        // child dialog of the desktop fragment.
        desktop.onSignOutButtonClicked()
        waitFor { desktop.childFragmentManager.fragments.any { it is SignOutConfirmDialogFragment } }
        val confirm = desktop.childFragmentManager.fragments.first { it is SignOutConfirmDialogFragment } as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { content(activity) is SignInFragment }
        assertEquals(SignInState.SIGNED_OUT, app.signInState)
        // Signing out clears the session as well as the state.
        assertNull(app.userSession)
    }
}
