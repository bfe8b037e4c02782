package tv.dratenix.loilonote

import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonParser
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import tv.dratenix.loilonote.desktop.DesktopFrameFragment
import tv.dratenix.loilonote.host.AppHost
import tv.dratenix.loilonote.host.AppHost.Companion.app
import tv.dratenix.loilonote.host.AppHost.Companion.content
import tv.dratenix.loilonote.host.AppHost.Companion.waitFor
import tv.dratenix.loilonote.main_menu.NoteListPageContentFragment
import tv.dratenix.loilonote.main_menu.QueryNoteNameDialogFragment
import tv.dratenix.loilonote.material_box.MaterialBoxCreateNewFolderDialogFragment
import tv.dratenix.loilonote.material_box.MaterialBoxFolderContentFragment
import tv.dratenix.loilonote.material_box.MaterialBoxRenameFileDialogFragment
import tv.dratenix.loilonote.material_box.MaterialBoxRenameFolderDialogFragment
import tv.dratenix.loilonote.material_box.QueryMoveToDialogFragment
import tv.dratenix.loilonote.model.SubmissionHeadline
import tv.dratenix.loilonote.session.ServerClock
import tv.dratenix.loilonote.submission.DeleteSubmissionDialogFragment
import tv.dratenix.loilonote.submission.EditSubmissionExpiryDateDialogFragment
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.stubs.server.NoteService

/** A teacher's jobs on the app's screens, signed in to the note service stand-in: the course's tools and materials. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.TABLET)
class TeacherScreenJobsTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: DrateNixNoteActivity

    @Before
    fun start() {
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        activity = AppHost.startApp("http://127.0.0.1:${server.port}")
        AppHost.signIn(activity, "teacher")
        // Tests start only once the desktop is up and the course "Science" is listed, since
        // several tap it first.
        waitFor { content(activity) is DesktopFrameFragment && shown("Science") }
    }

    /** Signs out first, which ends the session's notification client: its thread is shared by the tests of the class. */
    @After
    fun stop() {
        // Sign-out finishes before the server is shut, so it runs against a live server.
        val signedOut = AtomicBoolean()
        app.promiseFullySignOut().finish { signedOut.set(true) }.submit()
        waitFor { signedOut.get() }
        server.shutdown()
    }

    /**
     * Depth-first, each view before its children: the activity's window is searched before any
     * dialog's, so a label found in both resolves to the activity's view.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The shown view with the text or label, in the activity's window or a dialog's. */
    private fun shownView(label: String) = (listOf(activity.window.decorView) +
            fragments().filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.window?.decorView }).flatMap { views(it) }.firstOrNull {
        // A TextView is matched only by its text; its content description is read only for views
        // that are not TextViews. isShown also needs every ancestor visible.
        it.isShown && ((it as? TextView)?.text ?: it.contentDescription)?.toString() == label
    }

    private fun shown(label: String) = shownView(label) != null

    /**
     * Walks child fragment managers too, parents before children, so dialogs shown from nested
     * fragments are found.
     */
    private fun fragments(fm: FragmentManager = activity.supportFragmentManager): List<Fragment> =
            fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** Taps the shown view with the text or label, past the app's guard against quick repeated taps. */
    private fun tap(label: String) {
        waitFor { shown(label) }
        var view = shownView(label)!!
        // The label is often a TextView inside a clickable row, so the click goes to the nearest
        // ancestor that has a listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        // Waits long enough for the guard against quick repeated taps to let this click through.
        Thread.sleep(510)
        view.performClick()
    }

    /** Enters the text in the shown name dialog of the type and presses its OK button. */
    private inline fun <reified T : DialogFragment> answer(text: String? = null) {
        // Waits for the dialog to be showing, not just added: an AlertDialog's buttons are null
        // until it is shown.
        waitFor { fragments().any { it is T && it.dialog?.isShowing == true } }
        // With several dialogs of the type, the first in fragments() order is answered.
        val dialog = fragments().filterIsInstance<T>().first().dialog as AlertDialog
        // With no text, the field keeps whatever the dialog filled in.
        text?.let { dialog.findViewById<TextView>(R.id.layout_edittext_with_alert_edittext)!!.text = it }
        Thread.sleep(510)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Opens a new note of the course, puts the folder "Unit 1" and the file "Worksheet" into the course's home folder, and opens the material box there. */
    private fun openMaterialBox() {
        tap("Science")
        tap("Create a new note")
        answer<QueryNoteNameDialogFragment>()
        // The home folder's token is read next, so the course's material box must be known first.
        waitFor { app.userSession!!.courseChannel?.courseInfo?.materialBoxRoot != null }
        val home = app.userSession!!.courseChannel!!.courseInfo!!.materialBoxRoot!!.homeFolder.token
        // Every post carries the signed-in user's auth_token as a form field. The response is
        // closed unread, so a rejected post shows only as the final wait never holding.
        fun post(path: String, build: MultipartBody.Builder.() -> Unit) = OkHttpClient().newCall(Request.Builder().url(server.url(path)).post(
                MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("auth_token", app.userSession!!.signedInUser.token.authToken).apply(build).build()
        ).build()).execute().close()
        post("/api/document_groups/$home/new_subfolder") { addFormDataPart("name", "Unit 1") }
        post("/api/courses/301/materials") {
            // The box lists this file as "Worksheet.txt": the given name plus the extension of the
            // uploaded file.
            addFormDataPart("group_id", home).addFormDataPart("name", "Worksheet")
                    .addFormDataPart("data", "document.txt", RequestBody.create(MediaType.parse("text/plain"), "Leaves"))
        }
        Thread.sleep(510)
        activity.findViewById<View>(R.id.desktop_frame_material_button).findViewById<View>(R.id.clip_end_point_button_icon).performClick()
        // Waiting for the file also shows that the box was loaded after both posts.
        waitFor { fragments().any { it is MaterialBoxFolderContentFragment } && shown("Worksheet.txt") }
    }

    /** Picks the item of the material box header's Edit menu. */
    private fun edit(item: Int) {
        tap("Edit")
        // The popup's item is picked past the same repeated-tap guard as a tap.
        Thread.sleep(510)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
    }

    @Test
    fun goingToTheBackgroundIsReportedToTheService() {
        // Pause, then stop, the order an activity goes through when it leaves the screen.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnStop(activity) }
        waitFor { !app.userSession!!.core.applicationStatus.isActive }
        // takeRequest with a zero timeout returns null at once when no request is queued, which
        // ends the sequence. Taken requests are consumed, so each retry scans only the ones that
        // arrived since.
        waitFor(10) { generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.any { it.path.startsWith("/api/status/enter_background?") } }
    }

    @Test
    fun participantsButtonShowsForTheCourseChosenInTheMenu() {
        // Before a course is chosen, the participants button is hidden.
        assertFalse(activity.findViewById<View>(R.id.activity_drate_nix_note_participants_button).isShown)
        tap("Science")
        waitFor { fragments().any { it is NoteListPageContentFragment && it.isVisible } }
        assertTrue(activity.findViewById<View>(R.id.activity_drate_nix_note_participants_button).isShown)
    }

    @Test
    fun renamesAFolderAndAFileInTheMaterialBox() {
        openMaterialBox()
        edit(R.id.material_box_edit_popup_menu_rename)
        tap("Unit 1")
        answer<MaterialBoxRenameFolderDialogFragment>("Unit 2")
        waitFor { shown("Unit 2") }
        tap("Worksheet.txt")
        answer<MaterialBoxRenameFileDialogFragment>("Worksheet 2")
        waitFor { shown("Worksheet 2.txt") }
    }

    @Test
    fun enterInTheRenameDialogTakesOnlyAValidName() {
        openMaterialBox()
        edit(R.id.material_box_edit_popup_menu_rename)
        tap("Unit 1")
        waitFor { fragments().any { it is MaterialBoxRenameFolderDialogFragment && it.dialog?.isShowing == true } }
        val rename = fragments().filterIsInstance<MaterialBoxRenameFolderDialogFragment>().first()
        val input = rename.dialog!!.findViewById<TextView>(R.id.layout_edittext_with_alert_edittext)!!
        fun pressEnter() {
            // The key goes past the repeated-tap guard like a click.
            Thread.sleep(510)
            input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            // Runs pending transactions at once so the assertion sees any child fragment the key
            // started.
            rename.childFragmentManager.executePendingTransactions()
        }
        input.text = ""
        pressEnter()
        // An empty name is refused: the dialog starts no child fragment.
        assertTrue(rename.childFragmentManager.fragments.isEmpty())
        input.text = "Unit 2"
        pressEnter()
        waitFor { shown("Unit 2") }
    }

    @Test
    fun createsAFolderFromTheDestinationPickersHomePage() {
        openMaterialBox()
        edit(R.id.material_box_edit_popup_menu_move)
        tap("Worksheet.txt")
        waitFor { fragments().any { it is QueryMoveToDialogFragment } }
        // The button is found by the text its string resource resolves to.
        tap(activity.getString(R.string.material_box_tool_create_new_folder))
        answer<MaterialBoxCreateNewFolderDialogFragment>("Unit 3")
        waitFor { shown("Unit 3") }
    }

    @Test
    fun deletingASubmissionWhileTheScreenIsPausedClosesItsSpinner() {
        // The submission is made straight on the service with an empty body; only its number is
        // read from the reply.
        val number = OkHttpClient().newCall(Request.Builder().url(server.url("/api/courses/301/submissions?auth_token=${app.userSession!!.signedInUser.token.authToken}"))
                .post(RequestBody.create(null, ByteArray(0))).build()).execute().use { JsonParser().parse(it.body()!!.string()).asJsonObject["submission_number"].asLong }
        // Paused before the dialog is shown, so the whole delete runs while the screen is paused.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        // Only the course and the number come from the service; the other fields are fixed values.
        val deleting = DeleteSubmissionDialogFragment.newInstance(SubmissionHeadline(301, number, "", Date(), null, false, null, false, RevealAnswer.NO, Date()))
        deleting.show(activity.supportFragmentManager, null)
        // Makes the show take effect now, so isAdded holds on the next line.
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(deleting.isAdded)
        waitFor(10) { !deleting.isAdded }
    }

    /**
     * The dialog is shown from this fragment's child manager, so this fragment is its parent.
     * Every date the dialog reports is kept in order.
     */
    class ExpiryDateHost : Fragment(), EditSubmissionExpiryDateDialogFragment.OnExpiryDateChangedListener {
        val dates = ArrayList<Date>()
        override fun onEditSubmissionExpiryDateChanged(expiryDate: Date) { dates.add(expiryDate) }
    }

    @Test
    fun aDeadlineOfNowIsKeptForASubmissionWithoutOne() {
        val host = ExpiryDateHost()
        // commitNow adds the host before its child manager is used.
        activity.supportFragmentManager.beginTransaction().add(host, null).commitNow()
        // The last argument is null: the submission has no deadline yet.
        EditSubmissionExpiryDateDialogFragment.newInstance(ServerClock(Date(), null), 301, 1, null).show(host.childFragmentManager, null)
        waitFor { fragments().any { it is EditSubmissionExpiryDateDialogFragment && it.isResumed } }
        val dialog = fragments().filterIsInstance<EditSubmissionExpiryDateDialogFragment>().first()
        Thread.sleep(510)
        dialog.view!!.findViewById<View>(R.id.edit_submission_expiry_date_dialog_shut_up_now_button).performClick()
        // Cancelling after "now" must still report that date once.
        dialog.dialog.cancel()
        waitFor(5) { host.dates.size == 1 }
    }
}
