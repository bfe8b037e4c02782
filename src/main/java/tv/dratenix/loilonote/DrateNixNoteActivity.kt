package tv.dratenix.loilonote

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.otto.Subscribe
import java.util.ArrayDeque
import java.util.ArrayList
import tv.dratenix.loilonote.back_end_status.BackEndStatusEvent
import tv.dratenix.loilonote.back_end_status.BackEndStatusMonitor
import tv.dratenix.loilonote.core.BackStackManager
import tv.dratenix.loilonote.core.DispatchKeyListener
import tv.dratenix.loilonote.core.FragmentIndex
import tv.dratenix.loilonote.core.PauseHandlerFragment
import tv.dratenix.loilonote.core.SupportBackKey
import tv.dratenix.loilonote.desktop.DesktopFrameFragment
import tv.dratenix.loilonote.desktop.ScreenLockFragment
import tv.dratenix.loilonote.desktop.SubmissionWebBrowserFragment
import tv.dratenix.loilonote.desktop.WebBrowserFragment
import tv.dratenix.loilonote.dialog.FatalErrorDialogFragment
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.document.DocumentFrameFragment
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.document.UnsupportedDocumentFrameFragment
import tv.dratenix.loilonote.editor.EditorFrameFragment
import tv.dratenix.loilonote.main_menu.NoteListPageContentFragment
import tv.dratenix.loilonote.main_menu.ScreenLockDialogFragment
import tv.dratenix.loilonote.main_menu.TunnelLockDialogFragment
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.FatalExceptionEvent
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.NoteStateEvent
import tv.dratenix.loilonote.model.NoteUploadEvent
import tv.dratenix.loilonote.model.NoteUploadStatus
import tv.dratenix.loilonote.model.SignInState
import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.model.SystemBarsState
import tv.dratenix.loilonote.model.SystemBarsStateEvent
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.quicklogin.QuickLoginFrameFragment
import tv.dratenix.loilonote.session.PublishState
import tv.dratenix.loilonote.session.SaveToMaterialsEvent
import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.loilonote.session.ScreenSharingEvent
import tv.dratenix.loilonote.session.SendDocumentEvent
import tv.dratenix.loilonote.session.SubmitDocumentEvent
import tv.dratenix.loilonote.sign_in.FullySignOutDialogFragment
import tv.dratenix.loilonote.sign_in.SignInFragment
import tv.dratenix.loilonote.submission.SubmissionHostFragment
import tv.dratenix.loilonote.teacher.PopupClassCodeGuidanceEvent
import tv.dratenix.loilonote.teacher.PopupClassCodeGuidanceView
import tv.dratenix.loilonote.screen_sharing.ScreenReceiverFrameFragment
import tv.dratenix.loilonote.ui.ManualToggleButton
import tv.dratenix.loilonote.ui.PointerTrackingLayout
import tv.dratenix.loilonote.ui.SlideUpLayout
import tv.dratenix.loilonote.ui.SlideUpThroughMessageManager
import tv.dratenix.loilonote.ui.TrajectoryPointer
import tv.dratenix.loilonote.ui.TrajectoryPointerView
import tv.dratenix.loilonote.view_models.BootstrapViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

/**
 * The one activity of the app. It shows the sign-in, the quick login or the desktop by the
 * application's sign-in state, opens the editor, documents, submissions and web pages over the
 * desktop, and keeps what the fragments share: the back stack, the owners of the back key and of
 * key dispatch, the system bars, the orientation lock, the laser pointer, the back end status bar,
 * the slide-up messages and the teacher's tools.
 *
 * Bus events arrive on any thread; each is handed to the pause handler, which runs it on the UI
 * thread once the activity is resumed.
 */
class DrateNixNoteActivity : AppCompatActivity(),
        BackStackManager,
        SignInFragment.OnSignInListener,
        QuickLoginFrameFragment.InteractionListener,
        DesktopFrameFragment.OnInteractionListener,
        DocumentFrameFragment.OnUseButtonClickedListener,
        SubmissionHostFragment.InteractionListener,
        EditorFrameFragment.OnEditorToolWebButtonListener,
        ScreenLockFragment.OnInteractionListener,
        FullySignOutDialogFragment.OnFullySignOutListener,
        FatalErrorDialogFragment.OnFatalErrorListener,
        ScreenLockDialogFragment.OnScreenLockListener,
        TunnelLockDialogFragment.OnTunnelLockListener {

    /**
     * Runs the activity's actions only while it is resumed; retained, so what is queued survives a
     * configuration change.
     */
    class PauseHandler : PauseHandlerFragment<DrateNixNoteActivity>() {
        override val parentClass: Class<DrateNixNoteActivity>
            get() = DrateNixNoteActivity::class.java
    }

    companion object {
        private val PAUSE_HANDLER_TAG = createTag(DrateNixNoteActivity, "pause_handler")
        private val CONTENT_TAG = createTag(DrateNixNoteActivity, "content")
        private val SCREEN_RECEIVER_TAG = createTag(DrateNixNoteActivity, "screen_receiver")
        private val SCREEN_LOCK_TAG = createTag(DrateNixNoteActivity, "screen_lock")
        private val BACK_STACK_DEPTH_TAG = createTag(DrateNixNoteActivity, "back_stack_depth")
        private val SYSTEM_BARS_STATE_TAG = createTag(DrateNixNoteActivity, "system_bars_state")
        private val BACK_END_STATUS_MONITOR_TAG = createTag(DrateNixNoteActivity, "back_end_status_monitor")
        private val BOOTSTRAPPED_TAG = createTag(DrateNixNoteActivity, "bootstrapped")

        /**
         * Pause handler messages of the system bars; a new request removes the pending one.
         */
        private const val WHAT_SYSTEM_BARS = 2

        private const val SYSTEM_UI_LAYOUT =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

        private fun peekTopOfBackStackEntry(fragmentManager: FragmentManager): FragmentManager.BackStackEntry? {
            // An empty stack gives null.
            return if (fragmentManager.backStackEntryCount <= 0) {
                null
            } else {
                fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)
            }
        }

        /**
         * Pops the top entry named depth, then the same depth in every child fragment manager, as
         * the page hosts name their entries with the depth that nextBackStack gave.
         */
        private fun popBackStackAt(fragmentManager: FragmentManager, depth: Int) {
            // Depth 0 or below names no entry, so nothing is popped at any level.
            if (depth <= 0) {
                return
            }
            // Only a top entry named with this very depth is popped, so a manager whose top entry
            // belongs to a shallower page keeps it. With depth 3, a manager topped by "3" pops it
            // and one topped by "2" is left alone.
            peekTopOfBackStackEntry(fragmentManager)?.takeIf {
                depth == getBackStackDepth(it.name)
            }?.apply {
                fragmentManager.popBackStackImmediate()
            }
            // The children are walked after the pop, so only the fragments still attached are
            // searched, and each of them pops its own entry of the same depth.
            fragmentManager.fragments.forEach {
                val fragment = it ?: return@forEach
                popBackStackAt(fragment.childFragmentManager, depth)
            }
        }

        /**
         * A missing or non-numeric name gives -1, which matches no depth.
         */
        private fun getBackStackDepth(name: String?): Int {
            return name?.toIntOrNull() ?: -1
        }
    }

    //----------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------

    private var pauseHandler: PauseHandler? = null

    /**
     * Set only between onResume and onPause; pushed pages and key dispatch need it.
     */
    private var isResumedActivity = false

    private var isBootstrapped = false

    private var backStackDepth = 0

    /**
     * The last entry owns the key; each is an id path as PageHostDialogFragment keeps them.
     */
    private val backKeyOwnership = ArrayDeque<FragmentIndex>()
    private val dispatchKeyOwnership = ArrayDeque<FragmentIndex>()

    private var systemBarsState = SystemBarsState.NORMAL
    private var systemBarsControlSuspendCount = 0

    private var pointerTrackingLayout: PointerTrackingLayout? = null
    private var trajectoryPointerView: TrajectoryPointerView? = null
    private var slideUpThroughMessageManager: SlideUpThroughMessageManager? = null
    private var backEndStatusView: SlideUpLayout? = null
    private var slideUpThroughMessageHost: ViewGroup? = null
    private var classCodeGuidanceView: PopupClassCodeGuidanceView? = null
    private var noteUploadIndicator: View? = null
    private var teacherTool: View? = null

    var participantsButton: View? = null
        private set

    var screenLockButton: ManualToggleButton? = null
        private set

    var tunnelLockButton: ManualToggleButton? = null
        private set

    var backEndStatusMonitor: BackEndStatusMonitor? = null
        private set

    /**
     * The course whose notes the main menu shows, if it shows a course's notes.
     */
    var menuSelectedCourse: Course? = null
        private set

    fun isActivityResumed(): Boolean = isResumedActivity

    //----------------------------------------------------------------------------------------------
    // Lifecycle
    //----------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        LoiLog.i("Enter.")

        // The sign-in state is restored before super, because super restores the fragments,
        // which read the session.
        drateNixApp.restoreInstanceSignInState(savedInstanceState)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_drate_nix_note)

        // The depth counter is restored so the names nextBackStack gives next follow the restored
        // entries' names.
        backStackDepth = savedInstanceState?.getInt(BACK_STACK_DEPTH_TAG) ?: 0
        // The state is saved as its ordinal and read back through values(), so the order of
        // SystemBarsState must stay the same between saving and restoring.
        systemBarsState = savedInstanceState
                ?.getInt(SYSTEM_BARS_STATE_TAG, SystemBarsState.NORMAL.ordinal)
                ?.let { SystemBarsState.values()[it] }
                ?: SystemBarsState.NORMAL
        // A restored true skips the bootstrap below, so a sign-in already restored is not run
        // again.
        isBootstrapped = savedInstanceState?.getBoolean(BOOTSTRAPPED_TAG) ?: false

        // The retained handler left by the previous instance is reused, so what it queued while
        // the activity was being recreated still runs. commitNow attaches a new one at once, so
        // posts later in onCreate already have it.
        pauseHandler = (supportFragmentManager.findFragmentByTag(PAUSE_HANDLER_TAG) as? PauseHandler)
                ?: PauseHandler().also {
                    supportFragmentManager.beginTransaction().add(it, PAUSE_HANDLER_TAG).commitNow()
                }

        pointerTrackingLayout = findViewById<View>(R.id.activity_drate_nix_note_pointer_tracking_layout) as? PointerTrackingLayout
        trajectoryPointerView = findViewById<View>(R.id.activity_drate_nix_note_trajectory_pointer_view) as? TrajectoryPointerView
        backEndStatusView = findViewById<View>(R.id.activity_drate_nix_note_back_end_status) as? SlideUpLayout
        slideUpThroughMessageHost = findViewById<View>(R.id.activity_drate_nix_note_slide_up_through_message_host) as? ViewGroup
        classCodeGuidanceView = findViewById<View>(R.id.activity_drate_nix_note_class_code_guidance) as? PopupClassCodeGuidanceView
        noteUploadIndicator = findViewById<View>(R.id.activity_drate_nix_note_note_upload_indicator)
        teacherTool = findViewById<View>(R.id.activity_drate_nix_note_teacher_tool)
        participantsButton = findViewById<View>(R.id.activity_drate_nix_note_participants_button)
        screenLockButton = findViewById<View>(R.id.activity_drate_nix_note_screen_lock_button) as? ManualToggleButton
        tunnelLockButton = findViewById<View>(R.id.activity_drate_nix_note_tunnel_lock_button) as? ManualToggleButton

        // Every touch reaches the laser pointer first while tracking is on, and the widgets too.
        pointerTrackingLayout?.onMonitorTouchEvent = { trajectoryPointerView?.pushTouchEvent(it) }
        // The pointer view stays hidden until setPointerPlaying turns it on.
        trajectoryPointerView?.visibility = View.GONE

        participantsButton?.setOnClickListener(ParticipantsButtonClickListener(this))
        screenLockButton?.setOnClickListener(ScreenLockButtonClickListener(this))
        tunnelLockButton?.setOnClickListener(TunnelLockButtonClickListener(this))

        slideUpThroughMessageManager = slideUpThroughMessageHost?.let {
            SlideUpThroughMessageManager(this, it)
        }
        // Messages shown before the recreation are brought back from the saved state.
        slideUpThroughMessageManager?.ensureResumeSlideUpThroughMessageState(savedInstanceState)

        // A monitor saved before the recreation is restored with its state; otherwise a new one
        // starts.
        backEndStatusMonitor = savedInstanceState?.getParcelable(BACK_END_STATUS_MONITOR_TAG)
                ?: BackEndStatusMonitor()
        backEndStatusMonitor?.onCreateView(
                backEndStatusView,
                findViewById<View>(R.id.activity_drate_nix_note_back_end_status_text) as? TextView
        )

        // The teacher's tools are set for the restored sign-in state before any event can change
        // them.
        updateTeacherToolUi()

        drateNixApp.busRegister(this)

        // A sign-in still being restored when the activity was recreated is awaited again; the
        // view model keeps running it across the recreation.
        if (!isBootstrapped) {
            val viewModel = ViewModelProviders.of(this).get(BootstrapViewModel::class.java)
            viewModel.result.observe(this, Observer { result: Result<SignedInUser?>? ->
                result ?: return@Observer
                handleBootstrapResult(result)
            })
            viewModel.restoreSignIn()
        }

        LoiLog.i("Leave.")
    }

    override fun onResume() {
        super.onResume()
        isResumedActivity = true
        // The bars are set again on every resume, as the flags of a former instance or a former
        // pause are not kept.
        applySystemBars()
    }

    override fun onPause() {
        super.onPause()
        isResumedActivity = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(BACK_STACK_DEPTH_TAG, backStackDepth)
        outState.putInt(SYSTEM_BARS_STATE_TAG, systemBarsState.ordinal)
        outState.putBoolean(BOOTSTRAPPED_TAG, isBootstrapped)
        backEndStatusMonitor?.let { outState.putParcelable(BACK_END_STATUS_MONITOR_TAG, it) }
        slideUpThroughMessageManager?.ensureSaveSlideUpThroughMessageState(outState)
        drateNixApp.saveInstanceSignInState(outState)
    }

    override fun onDestroy() {
        // Unregistered first, so no bus event is posted while the handler is being let go.
        drateNixApp.busUnregister(this)

        // The retained handler outlives this instance, so a bars change still pending is dropped
        // here and left to the next instance's onResume.
        pauseHandler?.remove(WHAT_SYSTEM_BARS)
        pauseHandler = null

        slideUpThroughMessageManager?.terminate()
        slideUpThroughMessageManager = null

        backEndStatusMonitor?.onDestroyView()

        pointerTrackingLayout?.onMonitorTouchEvent = null

        super.onDestroy()
    }

    /**
     * Results are handed on once the activity is resumed, so the fragments that asked for them
     * can start transactions.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val pauseHandler = pauseHandler
        if (pauseHandler != null) {
            pauseHandler.post(ActivityResultAction(requestCode, resultCode, data))
        } else {
            // Without a pause handler the result is handed on at once.
            onPostActivityResult(requestCode, resultCode, data)
        }
    }

    fun onPostActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The superclass passes the result on to the fragment that asked for it.
        super.onActivityResult(requestCode, resultCode, data)
    }

    //----------------------------------------------------------------------------------------------
    // Sign-in state
    //----------------------------------------------------------------------------------------------

    private fun handleBootstrapResult(result: Result<SignedInUser?>) {
        // Only the first result counts; it is marked done even when canceled, so a later result or
        // a recreation does not run the bootstrap again.
        if (isBootstrapped) {
            return
        }
        isBootstrapped = true

        if (result.cancelToken.isCanceled) {
            return
        }

        // A failed restore is shown, and the user signs in again.
        result.exception?.let { exception ->
            pauseHandler?.post(ExceptionEventAction(ExceptionEvent(exception)))
        }

        val signedInUser = result.value
        if (signedInUser != null) {
            pauseHandler?.post(BootstrapFinishedAction(signedInUser))
        } else {
            // No user after the restore is handled like a full sign-out.
            pauseHandler?.post(FullySignedOutReference)
        }
    }

    fun handleBootstrapFinished(signedInUser: SignedInUser) {
        LoiLog.i("Bootstrap finished. teacher=${signedInUser.user.isTeacher}")
        showContentBySignInState()
    }

    fun handleSignedIn() {
        showContentBySignInState()
    }

    fun handleSignedOut() {
        showContentBySignInState()
    }

    fun handleImpersonated() {
        showContentBySignInState()
    }

    /**
     * Replaces whatever is shown with the page of the current sign-in state: the desktop when a
     * user is signed in, the quick login when the device is signed in generically, the sign-in
     * otherwise. While the state is not known yet nothing is shown.
     */
    private fun showContentBySignInState() {
        val fragment: Fragment = when (drateNixApp.signInState) {
            SignInState.PERSONAL_SIGNED_IN -> DesktopFrameFragment()
            SignInState.GENERIC_SIGNED_IN -> QuickLoginFrameFragment()
            SignInState.SIGNED_OUT -> SignInFragment()
            SignInState.UNKNOWN -> return
        }

        // Once the state is saved, no transaction may be committed, and the content stays as it
        // is.
        if (supportFragmentManager.isStateSaved) {
            return
        }

        // The pages pushed over the old content go with it.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        backStackDepth = 0
        // The fragments that held the keys are popped, so their paths would lead nowhere.
        backKeyOwnership.clear()
        dispatchKeyOwnership.clear()

        supportFragmentManager.beginTransaction().run {
            // The screen receiver and the screen lock sit in the overlay, outside the content, so
            // they are removed on their own.
            supportFragmentManager.findFragmentByTag(SCREEN_RECEIVER_TAG)?.let { remove(it) }
            supportFragmentManager.findFragmentByTag(SCREEN_LOCK_TAG)?.let { remove(it) }
            replace(R.id.activity_drate_nix_note_content, fragment, CONTENT_TAG)
            commit()
        }

        menuSelectedCourse = null
        updateTeacherToolUi()
    }

    //----------------------------------------------------------------------------------------------
    // Listeners of the fragments
    //----------------------------------------------------------------------------------------------

    override fun onSignedIn() {
        // Sign-in changes replace the content, so they are run only once the activity is resumed.
        pauseHandler?.post(SignedInReference)
    }

    override fun onQuickLoginFrameImpersonated() {
        pauseHandler?.post(QuickLoginFrameImpersonatedReference)
    }

    override fun onQuickLoginFrameFullySignedOut() {
        pauseHandler?.post(QuickLoginFrameFullySignedOutReference)
    }

    override fun onFullySignedOut() {
        pauseHandler?.post(FullySignedOutReference)
    }

    override fun onDesktopFrameSignedOut() {
        pauseHandler?.post(DesktopFrameSignedOutReference)
    }

    override fun onDesktopFrameDocumentSelected(source: DocumentSource) {
        // Pages pushed while the activity is paused are dropped by pushContent.
        pushContent(DocumentFrameFragment.newInstance(source))
    }

    /**
     * A material the note cannot take as cards is shown as a file that cannot be opened.
     */
    override fun onDesktopFrameMaterialSelected(source: MaterialBoxFile) {
        if (source.canMakeClip) {
            pushContent(DocumentFrameFragment.newInstance(source))
        } else {
            pushContent(UnsupportedDocumentFrameFragment.newInstance(source))
        }
    }

    override fun onDesktopFrameClipClicked(clipId: String) {
        pushContent(EditorFrameFragment.newInstance(clipId))
    }

    override fun onDesktopFrameSubmissionSelected(headlineAndClock: SubmissionHeadlineAndClock) {
        pushContent(SubmissionHostFragment.newInstance(headlineAndClock))
    }

    /**
     * The menu's stack changes before its new page's transaction runs, so the course is read in a
     * message after it, once the page is there.
     */
    override fun onDesktopFrameMainMenuBackStackChanged() {
        // The post also puts the read after any change queued while paused.
        pauseHandler?.post {
            it.menuSelectedCourse = it.findMenuSelectedCourse(it.supportFragmentManager)
            it.updateTeacherToolUi()
        }
    }

    override fun onEditorToolWebButtonClicked(clipId: String) {
        pushContent(WebBrowserFragment.newInstance(clipId))
    }

    /**
     * The chosen cards wait in the note until the desktop places them, as cards copied in the
     * editor do.
     */
    override fun onDocumentFrameUseButtonClicked(clips: List<Clip>) {
        // The clips are put in the note before the page is popped, so they are there when the
        // desktop is shown again.
        drateNixApp.userSession?.note?.putPendingClips(clips)
        handleException { popBackStack() }
    }

    override fun onSubmissionHostDocumentFrameUseButtonClicked(clips: ArrayList<Clip>) {
        drateNixApp.userSession?.note?.putPendingClips(clips)
        handleException { popBackStack() }
    }

    override fun onSubmissionHostDocumentFrameWebButtonClicked(clip: WebClip) {
        pushContent(SubmissionWebBrowserFragment.newInstance(clip))
    }

    override fun onScreenLockUnlockRequested() {
        pauseHandler?.post(ScreenLockUnlockRequestedReference)
    }

    /**
     * A fatal error ends the activity once its dialog is gone.
     */
    override fun onFatalErrorDialogDismissed() {
        finish()
    }

    override fun onScreenLockSucceeded() {
        screenLockButton?.isChecked = true
    }

    override fun onScreenUnlockSucceeded() {
        screenLockButton?.isChecked = false
    }

    override fun onLockTunnelSucceeded() {
        tunnelLockButton?.isChecked = true
    }

    override fun onUnlockTunnelSucceeded() {
        tunnelLockButton?.isChecked = false
    }

    /**
     * Opens a page over the current content, on the back stack under the next depth.
     */
    private fun pushContent(fragment: Fragment) {
        // A page asked for while paused or after the state is saved is dropped, not queued.
        if (!isResumedActivity || supportFragmentManager.isStateSaved) {
            return
        }
        val name = nextBackStack()
        supportFragmentManager.beginTransaction()
                .replace(R.id.activity_drate_nix_note_content, fragment, CONTENT_TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(name)
                .commit()
    }

    private fun findMenuSelectedCourse(fragmentManager: FragmentManager): Course? {
        // Depth first, the first visible note list with a course wins; a visible note list without
        // a course does not end the search.
        fragmentManager.fragments.forEach {
            val fragment = it ?: return@forEach
            if (fragment is NoteListPageContentFragment && fragment.isVisible) {
                fragment.course?.let { course -> return course }
            }
            findMenuSelectedCourse(fragment.childFragmentManager)?.let { course -> return course }
        }
        return null
    }

    //----------------------------------------------------------------------------------------------
    // Back stack
    //----------------------------------------------------------------------------------------------

    override fun nextBackStack(): String {
        // The counter is raised before use, so the first page is named "1" and 0 means nothing is
        // pushed.
        ++backStackDepth
        return "$backStackDepth"
    }

    override fun popLastBackStackOn(fragmentManager: FragmentManager) {
        val entry = peekTopOfBackStackEntry(fragmentManager) ?: return
        // The depth is taken from the given manager's top entry, which may be a child's, but the
        // pop starts at the activity's manager so every level drops that depth together. A top
        // entry named "4" pops depth 4 everywhere and leaves the counter at 3.
        val depth = getBackStackDepth(entry.name)
        popBackStackAt(supportFragmentManager, depth)
        backStackDepth = depth - 1
    }

    override fun popBackStack(): Boolean {
        // At depth 0 this gives false, so onBackPressed falls through to the activity's own back
        // handling.
        if (backStackDepth <= 0) {
            return false
        }
        popBackStackAt(supportFragmentManager, backStackDepth)
        --backStackDepth
        return true
    }

    //----------------------------------------------------------------------------------------------
    // Back key and key dispatch
    //----------------------------------------------------------------------------------------------

    private fun <TFragment : Fragment> takeOwnership(
            ownership: ArrayDeque<FragmentIndex>,
            fragment: TFragment
    ): FragmentIndex {
        // Only this activity's fragments may own a key, as the path is resolved through this
        // activity's fragment manager.
        if (fragment.activity != this) {
            throw UnsupportedOperationException()
        }

        // The path is built from the fragment up to the root, each parent becoming the new head,
        // so it is read from the top-level fragment down. A fragment C inside B inside A gives A
        // -> B -> C, by their ids, so a fragment recreated with the same ids is found again.
        var index = FragmentIndex(fragment.id)
        var parent: Fragment? = fragment.parentFragment
        while (null != parent) {
            val newIndex = FragmentIndex(parent.id)
            newIndex.child = index
            index = newIndex
            parent = parent.parentFragment
        }

        ownership.addLast(index)
        return index
    }

    /**
     * Null when the path leads to a fragment that is gone.
     */
    private fun peekOwnershipFragment(ownership: ArrayDeque<FragmentIndex>): Fragment? {
        // An empty deque gives null, and so does any step of the path whose fragment is not found.
        val index = ownership.peekLast() ?: return null
        var fragment = supportFragmentManager.findFragmentById(index.id) ?: return null
        var current = index.child
        while (null != current) {
            fragment = fragment.childFragmentManager.findFragmentById(current.id) ?: return null
            current = current.child
        }
        return fragment
    }

    fun <TFragment> takeOwnershipForBackKey(fragment: TFragment): FragmentIndex
            where TFragment : Fragment, TFragment : SupportBackKey {
        return takeOwnership(backKeyOwnership, fragment)
    }

    fun releaseOwnershipForBackKey(index: FragmentIndex?) {
        index ?: return
        // The last matching entry is removed, so an earlier take of the same path stays and keeps
        // owning once this one is released. Null is ignored.
        backKeyOwnership.removeLastOccurrence(index)
    }

    fun <TFragment> takeOwnershipForKeyDispatch(fragment: TFragment): FragmentIndex
            where TFragment : Fragment, TFragment : DispatchKeyListener {
        return takeOwnership(dispatchKeyOwnership, fragment)
    }

    fun releaseOwnershipForKeyDispatch(index: FragmentIndex?) {
        index ?: return
        dispatchKeyOwnership.removeLastOccurrence(index)
    }

    /**
     * The owner of the back key goes back first; when it has nothing left, the back stack is
     * popped, and with an empty back stack the activity goes back as usual.
     */
    override fun onBackPressed() {
        val owner = peekOwnershipFragment(backKeyOwnership) as? SupportBackKey
        if (owner?.onBackPressed() == true) {
            return
        }
        if (popBackStack()) {
            return
        }
        super.onBackPressed()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While paused the owner gets no keys; they go only the usual way.
        if (isResumedActivity) {
            val owner = peekOwnershipFragment(dispatchKeyOwnership) as? DispatchKeyListener
            if (owner?.onDispatchKeyEvent(event) == true) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    //----------------------------------------------------------------------------------------------
    // Orientation
    //----------------------------------------------------------------------------------------------

    fun lockOrientation() {
        // LOCKED keeps the orientation the screen has now.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }

    fun unlockOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    //----------------------------------------------------------------------------------------------
    // System bars
    //----------------------------------------------------------------------------------------------

    fun showSystemBars() = changeSystemBars(SystemBarsState.NORMAL)

    fun hideSystemBars() = changeSystemBars(SystemBarsState.HIDDEN)

    fun makeFullscreen() = changeSystemBars(SystemBarsState.FULLSCREEN)

    fun makeFullscreenLayoutHideNavigation() = changeSystemBars(SystemBarsState.FULLSCREEN_LAYOUT_HIDE_NAVIGATION)

    fun toggleSystemBarsFullscreenLayoutHideNavigationAndHidden() {
        // Any state but HIDDEN goes to HIDDEN, and HIDDEN goes to the layout that hides only the
        // status bar.
        if (systemBarsState == SystemBarsState.HIDDEN) {
            makeFullscreenLayoutHideNavigation()
        } else {
            hideSystemBars()
        }
    }

    /**
     * While suspended the bars stay as they are; the state asked for meanwhile is applied on
     * resume. Calls nest and must be paired.
     */
    fun suspendSystemBarsControl() {
        ++systemBarsControlSuspendCount
    }

    fun resumeSystemBarsControl() {
        // Extra resumes are ignored, so the count never goes below 0.
        if (systemBarsControlSuspendCount <= 0) {
            return
        }
        --systemBarsControlSuspendCount
        applySystemBars()
    }

    /**
     * The subscribers hear of the new state at once and animate for UI_ANIMATION_DELAY; the bars
     * follow after that delay.
     */
    private fun changeSystemBars(state: SystemBarsState) {
        // The same state again posts no event and queues nothing.
        if (systemBarsState == state) {
            return
        }
        systemBarsState = state
        drateNixApp.busPost(SystemBarsStateEvent(state))
        applySystemBars()
    }

    private fun applySystemBars() {
        // While suspended nothing is queued; the next resume of the control queues the state asked
        // for last.
        if (systemBarsControlSuspendCount > 0) {
            return
        }
        val pauseHandler = pauseHandler ?: return
        // Only the latest state is applied: a pending change of the bars is dropped before the new
        // one is queued.
        pauseHandler.remove(WHAT_SYSTEM_BARS)
        val reference = when (systemBarsState) {
            SystemBarsState.NORMAL -> OnShowSystemBarsReference
            SystemBarsState.HIDDEN -> OnHideSystemBarsReference
            SystemBarsState.FULLSCREEN -> OnMadeFullscreenReference
            SystemBarsState.FULLSCREEN_LAYOUT_HIDE_NAVIGATION -> OnMadeFullscreenLayoutHideNavigationReference
        }
        pauseHandler.postDelayed(reference, SystemBarsStateEvent.UI_ANIMATION_DELAY, WHAT_SYSTEM_BARS)
    }

    fun onShowSystemBars() {
        window.decorView.systemUiVisibility = SYSTEM_UI_LAYOUT
    }

    fun onHideSystemBars() {
        window.decorView.systemUiVisibility = SYSTEM_UI_LAYOUT or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                // With IMMERSIVE_STICKY a swipe shows the bars only for a while, and they hide
                // again without the flags being cleared.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    fun onMadeFullscreen() {
        // This leaves out LAYOUT_HIDE_NAVIGATION, so the layout stays above the navigation bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * The status bar is hidden and the layout runs under the navigation bar, which stays.
     */
    fun onMadeFullscreenLayoutHideNavigation() {
        // SYSTEM_UI_LAYOUT already keeps the layout stable and under both bars.
        window.decorView.systemUiVisibility = SYSTEM_UI_LAYOUT or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    //----------------------------------------------------------------------------------------------
    // Laser pointer
    //----------------------------------------------------------------------------------------------

    /**
     * Whether the touches on the activity draw the laser pointer.
     */
    var isPointerTrackingEnabled: Boolean
        get() = pointerTrackingLayout?.isPointerTrackingEnabled ?: false
        /**
         * The setter gets another JVM name because setPointerTrackingEnabled(Boolean) below would
         * otherwise have the same JVM signature as the property's setter.
         */
        @JvmName("changePointerTrackingEnabled")
        set(value) {
            pointerTrackingLayout?.isPointerTrackingEnabled = value
        }

    fun setPointerTrackingEnabled(enabled: Boolean) {
        isPointerTrackingEnabled = enabled
    }

    /**
     * The pointer view is shown only while pointers are played, drawn or received.
     */
    fun setPointerPlaying(playing: Boolean) {
        // Hidden the rest of the time, the view takes no room and draws nothing.
        trajectoryPointerView?.visibility = if (playing) View.VISIBLE else View.GONE
    }

    fun pushTrajectoryPointers(pointers: List<TrajectoryPointer>) {
        pointers.forEach { trajectoryPointerView?.playPoints(it) }
    }

    fun setTrajectoryPointerScreenSize(width: Float, height: Float) {
        trajectoryPointerView?.setScreenSize(width, height)
    }

    fun resetTrajectoryPointerScreenSize() {
        trajectoryPointerView?.resetScreenSize()
    }

    //----------------------------------------------------------------------------------------------
    // Back end status and messages
    //----------------------------------------------------------------------------------------------

    fun suspendBackEndStatusMonitor() {
        backEndStatusMonitor?.suspend()
    }

    fun resumeBackEndStatusMonitor() {
        backEndStatusMonitor?.resume()
    }

    /**
     * Moves the bars that slide up from the bottom by dy, so they stay above the bottom bar of the
     * page; 0 puts them back at the bottom.
     */
    fun shiftSlideUpTextBar(dy: Float) {
        backEndStatusView?.translationY = dy
        slideUpThroughMessageHost?.translationY = dy
    }

    fun showSlideUpThroughMessage(message: String) {
        slideUpThroughMessageManager?.showMessage(message)
    }

    /**
     * Points at the participants button, where the class code can be found again.
     */
    fun showClassCodeGuidance() {
        val guidance = classCodeGuidanceView ?: return
        val button = participantsButton ?: return
        guidance.setOffsetParameters(
                guidance.width,
                guidance.height,
                guidance.paddingBottom,
                button.width,
                button.height,
                0,
                guidance.height - button.bottom
        )
        guidance.showPopup()
    }

    //----------------------------------------------------------------------------------------------
    // Teacher's tools
    //----------------------------------------------------------------------------------------------

    /**
     * A teacher with a course, the note's or the one the main menu shows, gets the participants,
     * screen lock and tunnel lock buttons.
     */
    fun updateTeacherToolUi() {
        val userSession = drateNixApp.userSession
        val isTeacher = drateNixApp.signInState == SignInState.PERSONAL_SIGNED_IN &&
                userSession?.signedInUser?.user?.isTeacher == true
        val hasCourse = userSession?.note?.course != null || menuSelectedCourse != null
        teacherTool?.visibility = if (isTeacher && hasCourse) View.VISIBLE else View.GONE
        // The guidance is dismissed whenever the tool is hidden, so it never points at a hidden
        // button.
        if (!isTeacher || !hasCourse) {
            classCodeGuidanceView?.dismissPopup()
        }
    }

    /**
     * A teacher's lock buttons follow the course; a student's screen is locked while the course
     * says so.
     */
    private fun updateCourseInfoUi() {
        val userSession = drateNixApp.userSession
        // Without a personal sign-in there is no course info, so a teacher's buttons go unchecked
        // and a student's screen is unlocked.
        val courseInfo = if (drateNixApp.signInState == SignInState.PERSONAL_SIGNED_IN) {
            userSession?.courseChannel?.courseInfo
        } else {
            null
        }

        if (userSession?.signedInUser?.user?.isTeacher == true) {
            screenLockButton?.isChecked = courseInfo?.isScreenLocked == true
            // The tunnel lock button is checked while the course has the tunnel turned off, and
            // unchecked when there is no course info.
            tunnelLockButton?.isChecked = courseInfo != null && !courseInfo.isTunnelEnabled
            return
        }

        if (courseInfo?.isScreenLocked == true) {
            // The lock is added once, found by its tag, and not after the state is saved; a lock
            // asked for then waits for the next course info.
            if (supportFragmentManager.findFragmentByTag(SCREEN_LOCK_TAG) == null && !supportFragmentManager.isStateSaved) {
                supportFragmentManager.beginTransaction()
                        .add(R.id.activity_drate_nix_note_overlay, ScreenLockFragment(), SCREEN_LOCK_TAG)
                        .commit()
            }
        } else {
            unlockScreen()
        }
    }

    fun unlockScreen() {
        // After the state is saved the lock stays until the next course info or unlock.
        if (supportFragmentManager.isStateSaved) {
            return
        }
        supportFragmentManager.findFragmentByTag(SCREEN_LOCK_TAG)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    //----------------------------------------------------------------------------------------------
    // Events
    //----------------------------------------------------------------------------------------------

    @Subscribe
    fun onBackEndStatusChanged(event: BackEndStatusEvent) {
        pauseHandler?.post(BackEndStatusAction(event))
    }

    @Subscribe
    fun onExceptionEvent(event: ExceptionEvent) {
        pauseHandler?.post(ExceptionEventAction(event))
    }

    @Subscribe
    fun onFatalExceptionEvent(event: FatalExceptionEvent) {
        pauseHandler?.post(FatalExceptionEventAction(event))
    }

    @Subscribe
    fun onNoteStateChanged(event: NoteStateEvent) {
        pauseHandler?.post(NoteStateChangedAction)
    }

    @Subscribe
    fun onNoteUploadEvent(event: NoteUploadEvent) {
        pauseHandler?.post(NoteUploadEventAction(event))
    }

    @Subscribe
    fun onSaveToMaterialsEvent(event: SaveToMaterialsEvent) {
        pauseHandler?.post(SaveToMaterialsEventAction(event))
    }

    @Subscribe
    fun onScreenSharingEvent(event: ScreenSharingEvent) {
        pauseHandler?.post(ScreenSharingEventAction(event))
    }

    @Subscribe
    fun onSendDocumentEvent(event: SendDocumentEvent) {
        pauseHandler?.post(SendDocumentEventAction(event))
    }

    @Subscribe
    fun onSubmitDocumentEvent(event: SubmitDocumentEvent) {
        pauseHandler?.post(SubmitDocumentEventAction(event))
    }

    @Subscribe
    fun onCourseInfoEvent(event: CourseInfoEvent) {
        // An event with no action changes nothing shown, so it is not queued.
        if (event.action == CourseInfoEvent.Action.NONE) {
            return
        }
        pauseHandler?.post { it.updateCourseInfoUi() }
    }

    @Subscribe
    fun onPopupClassCodeGuidanceTouched(event: PopupClassCodeGuidanceEvent) {
        // The guidance is dismissed on the UI thread at once, not through the pause handler, so a
        // touch is honored even while paused.
        runOnUi {
            classCodeGuidanceView?.dismissPopup()
        }
    }

    fun handleExceptionEvent(event: ExceptionEvent) {
        val message = errorToMessage(this, event.exception)
        MessageDialogFragment.newInstance(message).show(supportFragmentManager, null)
    }

    fun handleFatalExceptionEvent(event: FatalExceptionEvent) {
        val message = errorToMessage(this, event.exception)
        FatalErrorDialogFragment.newInstance(message).show(supportFragmentManager, null)
    }

    fun handleNoteUploadEvent(event: NoteUploadEvent) {
        // Any status but UPLOADING hides the indicator.
        noteUploadIndicator?.visibility =
                if (event.status == NoteUploadStatus.UPLOADING) View.VISIBLE else View.GONE
    }

    /**
     * The desktop shows the progress; a failure that was not a cancel is told here.
     */
    fun handleSaveToMaterialsEvent(event: SaveToMaterialsEvent) {
        handlePublishFailure(event.cancelState.cancelToken.isCanceled, event.publishState, event.exception)
    }

    fun handleSendDocumentEvent(event: SendDocumentEvent) {
        handlePublishFailure(event.cancelState.cancelToken.isCanceled, event.publishState, event.exception)
    }

    fun handleSubmitDocumentEvent(event: SubmitDocumentEvent) {
        handlePublishFailure(event.cancelState.cancelToken.isCanceled, event.publishState, event.exception)
    }

    private fun handlePublishFailure(isCanceled: Boolean, publishState: PublishState, exception: Exception?) {
        // Only a failure with an exception is told; a canceled publish says nothing.
        if (isCanceled || publishState != PublishState.FAILED || exception == null) {
            return
        }
        handleExceptionEvent(ExceptionEvent(exception))
    }

    /**
     * A start opens the screen sharing over everything where its behavior is a receiver's (not on
     * the publishing device, whose editor or compare tool stays in front), or hands the command to
     * the one already open; an end closes it. The editor and a submitted document follow a
     * teacher's remote playing.
     */
    fun handleScreenSharingEvent(event: ScreenSharingEvent) {
        (supportFragmentManager.findFragmentByTag(CONTENT_TAG) as? EditorFrameFragment)
                ?.notifyScreenSharingEvent(event)
        (supportFragmentManager.findFragmentByTag(CONTENT_TAG) as? SubmissionHostFragment)
                ?.notifyScreenSharingEvent(event)

        // The content is told of the event even after the state is saved; only the overlay's
        // transactions wait.
        if (supportFragmentManager.isStateSaved) {
            return
        }

        val receiver = supportFragmentManager.findFragmentByTag(SCREEN_RECEIVER_TAG) as? ScreenReceiverFrameFragment
        val command = event.command
        if (command is ScreenSharingCommands.Start) {
            // An open receiver takes a new start as a command instead of being opened a second
            // time.
            if (receiver != null) {
                receiver.invokeCommand(command)
            } else if (command.behavior.isReceiver) {
                supportFragmentManager.beginTransaction()
                        .add(R.id.activity_drate_nix_note_overlay, ScreenReceiverFrameFragment.newInstance(command), SCREEN_RECEIVER_TAG)
                        .commit()
            }
        } else if (command is ScreenSharingCommands.End) {
            if (receiver != null) {
                supportFragmentManager.beginTransaction().remove(receiver).commit()
            }
        }
    }
}
