/*
 * Runs the main desktop screen: a DesktopView showing the open note's clips, a side-menu host with
 * a scrim, three end-point buttons (material, submission, share) that clips can be dragged onto,
 * and buttons that add new clips. A clip dropped on the desktop goes through desktopEventListener,
 * which opens a dialog chosen by the drop target. That dialog calls back into this fragment, which
 * either reserves a send, submit or save on the UserSession and animates the clips toward a
 * button, or rolls the drag back. Between onStart and onStop the fragment is registered on the app
 * bus, and events refresh the info view, badges and progress. Shared documents are fetched by
 * headless child fragments and their clips are queued onto the note. Outward results go to the
 * parent fragment, or to the activity if the parent does not implement OnInteractionListener.
 */
package tv.dratenix.loilonote.desktop

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.NonNull
import android.support.annotation.Nullable
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.startSettingsActivity
import tv.dratenix.loilonote.goToSupportSite
import tv.dratenix.loilonote.core.DockLeftLayout
import tv.dratenix.loilonote.core.FragmentIndex
import tv.dratenix.loilonote.core.ScrimFragment
import tv.dratenix.loilonote.core.SideMenuInteractionListener
import tv.dratenix.loilonote.core.SupportBackKey
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.main_menu.ConfirmForceSignOutDialogFragment
import tv.dratenix.loilonote.main_menu.CourseListPageContentFragment
import tv.dratenix.loilonote.main_menu.MainMenuFragment
import tv.dratenix.loilonote.main_menu.MainMenuStackCabinet
import tv.dratenix.loilonote.main_menu.MyNotesListContentFragment
import tv.dratenix.loilonote.main_menu.NoteListPageContentFragment
import tv.dratenix.loilonote.main_menu.SaveNoteDialogFragment
import tv.dratenix.loilonote.main_menu.UploadAllNoteDialogFragment
import tv.dratenix.loilonote.main_menu.UserProfileDialogFragment
import tv.dratenix.loilonote.material_box.MaterialBoxFragment
import tv.dratenix.loilonote.material_box.QuerySaveNameDialogFragment
import tv.dratenix.loilonote.material_box.QuerySaveToDialogFragment
import tv.dratenix.loilonote.model.CourseChannel
import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.loilonote.model.DistributedEvent
import tv.dratenix.loilonote.model.DocumentAttachment
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.NoteRenamedEvent
import tv.dratenix.loilonote.model.NoteStateEvent
import tv.dratenix.loilonote.model.RepliedEvent
import tv.dratenix.loilonote.model.SentEvent
import tv.dratenix.loilonote.model.ShareType
import tv.dratenix.loilonote.model.SignInState
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.model.SubmissionMessageEvent
import tv.dratenix.loilonote.model.TimelineUnreadCountEvent
import tv.dratenix.loilonote.model.UserNameFormatter
import tv.dratenix.loilonote.model.WillBeDistributedEvent
import tv.dratenix.loilonote.model.WillBeSentEvent
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.PictureClip
import tv.dratenix.loilonote.model.clip.TextGadget
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.loilonote.path_markup.PathMarkupTextButton
import tv.dratenix.loilonote.session.HandleNoteEditConflictDialogFragment
import tv.dratenix.loilonote.session.MediaProviderFragment
import tv.dratenix.loilonote.session.PublishState
import tv.dratenix.loilonote.session.SaveToMaterialsEvent
import tv.dratenix.loilonote.session.SendDocumentEvent
import tv.dratenix.loilonote.session.SubmitDocumentEvent
import tv.dratenix.loilonote.session.UserSession
import tv.dratenix.loilonote.sign_in.FullySignOutDialogFragment
import tv.dratenix.loilonote.sign_in.SignOutConfirmDialogFragment
import tv.dratenix.loilonote.sign_in.SignOutDialogFragment
import tv.dratenix.loilonote.submission.QuerySubmitToDialogFragment
import tv.dratenix.loilonote.submission.SubmissionListFragment
import tv.dratenix.loilonote.timeline.TimelineFragment
import tv.dratenix.loilonote.timeline.TimelineOnApi12Fragment
import tv.dratenix.loilonote.ui.TextDrawable
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog

/**
 * Implements the listener interfaces of the child fragments and dialogs it opens, so each of them
 * reports back to this fragment through one of these callbacks.
 */
class DesktopFrameFragment : MediaProviderFragment(), SupportBackKey,
        MainMenuFragment.OnMainMenuListener,
        ScrimFragment.OnScrimClickListener,
        SideMenuInteractionListener,
        UserProfileDialogFragment.OnUserProfileListener,
        SignOutConfirmDialogFragment.OnSignOutConfirmListener,
        SignOutDialogFragment.OnSignOutListener,
        ConfirmClipRemovingDialogFragment.OnConfirmClipRemovingListener,
        SubmissionListFragment.OnSubmissionListInteractionListener,
        MaterialBoxFragment.OnFileClickedListener,
        BackgroundDownloadDocumentFragment.OnCompletedListener,
        QuerySendModeDialogFragment.OnSendModeSelectedListener,
        QuerySendToDialogFragment.OnQuerySendToListener,
        TimelineFragment.OnTimelineEntryClickedListener,
        TimelineOnApi12Fragment.OnTimelineEntryClickedListener,
        SaveNoteDialogFragment.OnCompletedListener,
        UploadAllNoteDialogFragment.OnCompletedListener,
        HandleNoteEditConflictDialogFragment.OnCompletedListener,
        MessageDialogFragment.OnDismissedListener,
        ConfirmForceSignOutDialogFragment.OnConfirmedListener,
        QuerySubmitToDialogFragment.OnQuerySubmitToResultListener,
        QuerySaveToDialogFragment.OnQuerySaveToListener,
        QuerySaveNameDialogFragment.OnSaveFileNameListener,
        FullySignOutDialogFragment.OnFullySignOutListener,
        BackgroundDownloadDocumentSnapshotFragment.OnDownloadListener {

    /**
     * Callbacks this fragment raises toward its host. Every call site resolves the receiver again,
     * trying parentFragment first and then activity; if neither implements the interface, the call
     * is silently dropped.
     */
    interface OnInteractionListener {

        fun onDesktopFrameDocumentSelected(@NonNull source: DocumentSource)

        fun onDesktopFrameMaterialSelected(@NonNull source: MaterialBoxFile)

        fun onDesktopFrameClipClicked(@NonNull clipId: String)

        fun onDesktopFrameSignedOut()

        fun onDesktopFrameMainMenuBackStackChanged()

        fun onDesktopFrameSubmissionSelected(@NonNull headlineAndClock: SubmissionHeadlineAndClock)

    }

    companion object {

        /**
         * Request code given to the upload-failure message dialog during sign-out, so that
         * onMessageDialogDismissed can tell it apart and move on to the force sign-out
         * confirmation.
         */
        private const val SIGN_OUT_MESSAGE_DIALOG_CODE = 1

    }

    private val isHighTablet: Boolean get() {
        // Smallest screen width in dp, so the result does not change with rotation; for example,
        // 800 counts as high tablet and 700 does not.
        return resources.configuration.smallestScreenWidthDp >= 768
    }

    private val isLowTablet: Boolean get() {
        // For example, a smallest width of 720 makes this true while isHighTablet stays false.
        return resources.configuration.smallestScreenWidthDp >= 600
    }

    private val isTablet: Boolean get() {
        // True whenever the smallest width is at least 600 dp; it chooses between the text-card
        // colour popup and a direct default text clip, and decides whether the user name is shown.
        return isHighTablet || isLowTablet
    }

    /**
     * Created in onCreate from the saved bundle, or fresh when there is none, and written back in
     * onSaveInstanceState; other classes can read it but cannot replace it.
     */
    var mainMenuStackCabinet: MainMenuStackCabinet? = null
        private set

    private var desktopView: DesktopView? = null
    private var sideMenuHost: DockLeftLayout? = null
    private var versionLabel: TextView? = null
    private var infoView: DesktopInfoView? = null

    private var profileTextButton: PathMarkupTextButton? = null
    private var profileButton: FloatingActionButton? = null
    private var settingsButton: FloatingActionButton? = null
    private var materialButton: ClipEndPointButton? = null
    private var submissionButton: ClipEndPointButton? = null
    /**
     * Internal rather than private, so code elsewhere in the module can reach the share button.
     */
    internal var shareButton: ClipEndPointButton? = null
    private var textCardButton: View? = null

    /**
     * Non-null only while the profile popup is shown; its dismiss listener clears it, so a second
     * tap cannot open a second popup.
     */
    private var userProfilePopup: PopupWindow? = null
    /**
     * Set when the colour popup opens and cleared when a colour is picked or the fragment stops.
     */
    private var textCardTemplatePopup: PopupWindow? = null

    /**
     * True from the start of a show animation until the FAB's onShown callback clears it;
     * onEndMainMenu checks it to cancel an animation still in flight before hiding.
     */
    private var isProfileButtonShowing: Boolean = false
    private var isSettingsButtonShowing: Boolean = false

    /**
     * Number of SEND or DISTRIBUTE background downloads now running; the share button keeps
     * flashing until it drops back to zero.
     */
    private var willBeSentCount: Int = 0
    /**
     * Non-null while a 500 ms submission refresh is scheduled; runSubmissionCountDown checks it so
     * refreshes never stack.
     */
    private var submissionCountDownHandle: Cancellable? = null

    /**
     * Token returned by the activity when this fragment takes the back key; it is taken once in
     * onStart and handed back in onStop.
     */
    private var backKeyOwnerShip: FragmentIndex? = null

    private val desktopEventListener = object : DesktopView.EventListener {

        // Lets the desktop ask how wide the side menu is right now; the answer is 0 when no menu
        // is visible.
        override fun onQuerySideMenuWidth(): Int = getSideMenuWidth()

        // A tap on a clip is passed outward only by its id, after a click sound; nothing happens
        // if ClickBacklash.accept() refuses the tap or the view has no clip.
        override fun onClipTapped(@NonNull clipView: ClipView) {
            if (!ClickBacklash.accept()) {
                return
            }

            val clip = clipView.clip ?: return
            clipView.playSoundEffect(SoundEffectConstants.CLICK)

            // Same receiver rule as everywhere else here: the parent fragment first, then the
            // activity.
            val listener = (parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener)
            listener?.onDesktopFrameClipClicked(clip.id)
        }

        // Each known target opens a dialog, and that dialog's confirm or cancel callback later
        // either commits the clips or rolls them back. A drop refused by ClickBacklash is rolled
        // back at once, so the clip does not stay where it was released.
        override fun onClipDropped(@NonNull clips: DesktopView.DroppedClips, @NonNull droppedOn: DesktopView.AttachmentViewType) {
            if (!ClickBacklash.accept()) {
                desktopView?.rollBackDragging(clips)
                return
            }

            when (droppedOn) {
                DesktopView.AttachmentViewType.MATERIAL -> {
                    // Saves start from the session's material-box root folder; the chosen folder
                    // then comes back through onSaveDestinationSelected.
                    val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return
                    QuerySaveToDialogFragment.newInstance(clips, session.materialBoxDestinationRootFolder)
                            .show(childFragmentManager, null)
                }

                DesktopView.AttachmentViewType.SUBMISSION -> {
                    QuerySubmitToDialogFragment.newInstance(clips)
                            .show(childFragmentManager, null)
                }

                DesktopView.AttachmentViewType.SHARE -> {
                    val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return
                    // Teachers first pick a send mode, all or individuals; other users go straight
                    // to choosing recipients.
                    if (session.signedInUser.user.isTeacher) {
                        QuerySendModeDialogFragment.newInstance(clips)
                                .show(childFragmentManager, null)
                    } else {
                        QuerySendToDialogFragment.newInstance(clips)
                                .show(childFragmentManager, null)
                    }
                }

                DesktopView.AttachmentViewType.TRASH_BOX -> {
                    ConfirmClipRemovingDialogFragment.newInstance(clips)
                            .show(childFragmentManager, null)
                }

                else -> {
                    // Any other drop target returns the clips to where the drag started.
                    desktopView?.rollBackDragging(clips)
                }
            }
        }

    }

    override fun onQuerySendModeSelected(@NonNull clips: DesktopView.DroppedClips, @NonNull mode: QuerySendModeDialogFragment.Mode) {
        // ALL reserves a send to the whole course at once. INDIVIDUALS opens a recipient dialog
        // that later calls onQuerySendToSubmitted or onQuerySendToCanceled. Any other mode does
        // nothing.
        handleException(this) {
            when (mode) {
                QuerySendModeDialogFragment.Mode.ALL -> {
                    val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@handleException
                    val courseId = session.courseChannel?.courseId ?: return@handleException
                    try {
                        val clip = session.note[clips.clipId]
                        if (clip != null) {
                            // Collects every node from the top of the dropped clip's chain to its
                            // end, so the whole chain is sent and not only the clip that was
                            // grabbed.
                            val child = NodeUtils.getTop(clip).enumerateUntilEnd()
                            session.reserveSendDocumentToAll(courseId, child.asSequence().toList())
                        }
                    } catch (e: Exception) {
                        // The rollback runs before the rethrow, so the clips go back to place even
                        // though the failure is still passed on to handleException.
                        desktopView?.rollBackDragging(clips)
                        throw e
                    }

                    // Reached only when the reservation did not throw; the clips fly to the share
                    // button instead of being rolled back.
                    desktopView?.startSendDocsAnimation(clips, shareButton)
                }

                QuerySendModeDialogFragment.Mode.INDIVIDUALS -> {
                    QuerySendToDialogFragment.newInstance(clips)
                            .show(childFragmentManager, null)
                }

                else -> {
                }
            }
        }
    }

    /**
     * Closing the mode dialog without a choice returns the clips to place.
     */
    override fun onQuerySendModeCanceled(@NonNull clips: DesktopView.DroppedClips) {
        desktopView?.rollBackDragging(clips)
    }

    override fun onQuerySendToSubmitted(@NonNull clips: DesktopView.DroppedClips, @NonNull sendTo: List<Long>) {
        // Same pattern as the ALL branch, except that the reservation targets only the given
        // recipient ids; the ids are passed on unchanged.
        handleException(this) {
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@handleException
            val courseId = session.courseChannel?.courseId ?: return@handleException
            // If the session or course id is missing, the block returns before this point, with
            // neither animation nor rollback.
            try {
                val clip = session.note[clips.clipId]
                if (clip != null) {
                    val child = NodeUtils.getTop(clip).enumerateUntilEnd()
                    session.reserveSendDocumentToIndividuals(courseId, child.asSequence().toList(), sendTo)
                }
            } catch (e: Exception) {
                desktopView?.rollBackDragging(clips)
                throw e
            }

            desktopView?.startSendDocsAnimation(clips, shareButton)
        }
    }

    override fun onQuerySendToCanceled(@NonNull clips: DesktopView.DroppedClips) {
        desktopView?.rollBackDragging(clips)
    }

    /**
     * Submits the dropped chain under the chosen submission number, then animates it toward the
     * submission button.
     */
    override fun onQuerySubmitToSubmitted(@NonNull clips: DesktopView.DroppedClips, submissionNumber: Long) {
        handleException(this) {
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@handleException
            val courseId = session.courseChannel?.courseId ?: return@handleException
            try {
                val clip = session.note[clips.clipId]
                if (clip != null) {
                    val child = NodeUtils.getTop(clip).enumerateUntilEnd()
                    session.reserveSubmitDocument(courseId, submissionNumber, child.asSequence().toList())
                }
            } catch (e: Exception) {
                desktopView?.rollBackDragging(clips)
                throw e
            }

            // The animation target is the submission button, not the share button, so each
            // reservation flies to the button it belongs to.
            desktopView?.startSendDocsAnimation(clips, submissionButton)
        }
    }

    override fun onQuerySubmitToCanceled(@NonNull clips: DesktopView.DroppedClips) {
        desktopView?.rollBackDragging(clips)
    }

    /**
     * The second step of saving to materials: once a folder is chosen, the name dialog opens and
     * receives both the folder and the clips, so either step can still cancel and roll back.
     */
    override fun onSaveDestinationSelected(@NonNull folder: MaterialBoxFolder, @NonNull clips: DesktopView.DroppedClips) {
        QuerySaveNameDialogFragment.newInstance(folder, clips)
                .show(childFragmentManager, null)
    }

    override fun onSaveDestinationSelectCanceled(@NonNull clips: DesktopView.DroppedClips) {
        desktopView?.rollBackDragging(clips)
    }

    override fun onSaveFileNamed(@NonNull destinationFolder: MaterialBoxFolder, @NonNull clips: DesktopView.DroppedClips, @NonNull name: String) {
        // Only logs the name and folder; the upload itself is queued below.
        LoiLog.d("Upload $name to ${destinationFolder.name}")
        handleException(this) {
            // Here the try also covers the session and course lookups, so a throw from them rolls
            // the drag back as well.
            try {
                val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@handleException
                val courseId = session.courseChannel?.courseId ?: return@handleException
                val clip = session.note[clips.clipId]
                if (clip != null) {
                    val child = NodeUtils.getTop(clip).enumerateUntilEnd()
                    // The folder's token and the chosen name go to the session together with every
                    // node of the chain.
                    session.enqueueAndSaveToMaterials(courseId, destinationFolder.token, name, child.asSequence().toList())
                }
            } catch (e: Exception) {
                desktopView?.rollBackDragging(clips)
                throw e
            }

            // The clips fly to the material button only when the save was queued without an
            // exception.
            desktopView?.startSendDocsAnimation(clips, materialButton)
        }
    }

    override fun onSaveFileNameCanceled(@NonNull clips: DesktopView.DroppedClips) {
        desktopView?.rollBackDragging(clips)
    }

    /**
     * Removes the dropped clip, or every clip in its group when the drop was a group; nothing is
     * rolled back, since the clips are gone.
     */
    override fun onClipRemovingConfirmed(@NonNull clips: DesktopView.DroppedClips) {
        handleException(this) {
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@handleException
            val clip = session.note[clips.clipId]
            if (clip != null) {
                if (clips.isGroup) {
                    // Copy the group first, since removing clips changes the note being enumerated
                    for (c in clip.enumerateUntilEndOfGroup().toList()) {
                        session.note.remove(c)
                    }
                } else {
                    session.note.remove(clip)
                }
            }
        }
    }

    override fun onClipRemovingCanceled(@NonNull clips: DesktopView.DroppedClips) {
        desktopView?.rollBackDragging(clips)
    }

    override fun onCreate(@Nullable savedInstanceState: Bundle?) {
        // Set before super.onCreate, which restores child fragments, so the cabinet already exists
        // when those children are recreated.
        mainMenuStackCabinet = MainMenuStackCabinet.restoreOrCreateFromBundle(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(@NonNull outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so the cabinet's entries sit in the same bundle that
        // restoreOrCreateFromBundle reads back.
        mainMenuStackCabinet?.saveToBundle(outState)
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    override fun onCreateView(@NonNull inflater: LayoutInflater, @Nullable container: ViewGroup?, @Nullable savedInstanceState: Bundle?): View? {
        // Looks up every view with safe casts, so a missing or differently typed view leaves its
        // field null; all later uses go through ?. for that reason.
        val view = inflater.inflate(R.layout.fragment_desktop_frame, container, false)

        desktopView = view.findViewById<View>(R.id.desktop_frame_desktop_view) as? DesktopView
        sideMenuHost = view.findViewById<View>(R.id.desktop_frame_side_menu_host) as? DockLeftLayout
        versionLabel = view.findViewById<View>(R.id.desktop_frame_version_label) as? TextView
        infoView = view.findViewById<View>(R.id.desktop_frame_info_view) as? DesktopInfoView

        profileTextButton = view.findViewById<View>(R.id.desktop_frame_profile_text_button) as? PathMarkupTextButton
        profileButton = view.findViewById<View>(R.id.desktop_frame_profile_button) as? FloatingActionButton
        settingsButton = view.findViewById<View>(R.id.desktop_frame_setting_button) as? FloatingActionButton
        // Placeholders for the round buttons' art: each shows its word in white on its own colour.
        for (button in listOf(profileButton, settingsButton)) {
            button?.setImageDrawable(TextDrawable(button.contentDescription.toString(), Color.WHITE, Color.WHITE,
                    resources.getDimension(R.dimen.menu_text_size), false, 0f, 0, 0, 0f, false))
        }

        materialButton = view.findViewById<View>(R.id.desktop_frame_material_button) as? ClipEndPointButton
        submissionButton = view.findViewById<View>(R.id.desktop_frame_submission_button) as? ClipEndPointButton
        shareButton = view.findViewById<View>(R.id.desktop_frame_share_button) as? ClipEndPointButton
        textCardButton = view.findViewById(R.id.desktop_frame_text_button)

        versionLabel?.text = "2.6.1(60)"

        desktopView?.setListener(desktopEventListener)

        // The desktop is bound to the current note only when a session exists; onDestroyView
        // unbinds it.
        getDrateNixApp(this)?.userSession?.note?.let { note ->
            desktopView?.setNote(note)
        }

        // Run once here, and again each time a note opens, because the visibility depends on the
        // open note's course.
        setClipEndButtonsVisibility()

        materialButton?.setOnIconClickListener {
            // Each toolbar action runs only while the fragment is resumed and ClickBacklash
            // accepts the tap, so taps during transitions or repeated taps do nothing.
            if (isResumed && ClickBacklash.accept()) {
                showMaterialBox()
            }
        }

        submissionButton?.setOnIconClickListener {
            if (isResumed && ClickBacklash.accept()) {
                showSubmissionList()
            }
        }

        shareButton?.setOnIconClickListener {
            if (isResumed && ClickBacklash.accept()) {
                showTimeline()
            }
        }

        // Opens the main menu unless a side menu is already shown
        view.findViewById<View>(R.id.desktop_frame_main_menu_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                if (childFragmentManager.findFragmentById(R.id.desktop_frame_side_menu_host) == null) {
                    // Unlike the timeline, submission and material panels, the main menu is not
                    // added to the back stack; hideMainMenu removes it directly.
                    childFragmentManager.beginTransaction()
                            .add(R.id.desktop_frame_side_menu_host, MainMenuFragment())
                            .add(R.id.desktop_frame_scrim_host, ScrimFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit()
                }
            }
        }
        textCardButton?.setOnClickListener {
            // Tablets pick a colour from a popup first; smaller screens get a text clip at once,
            // with the default fore colour and a back colour of -1.
            if (isTablet) {
                if (isResumed && ClickBacklash.accept()) {
                    showTextCardTemplatePopup(it)
                }
            } else {
                onTextCardTemplateButtonClicked(TextGadget.DEFAULT_TEXT_CLIP_FORE_COLOR, -1)
            }
        }
        view.findViewById<View>(R.id.desktop_frame_drawing_button)?.setOnClickListener {
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@setOnClickListener
            val ctx = context ?: return@setOnClickListener
            // A new drawn clip slides in from the tapped button, whose view id is used as the
            // entrance; it is queued with putPendingClips rather than added directly. The web and
            // map buttons below follow the same steps.
            val clip = session.createDrawnClip()
            clip.setEntranceTransition(Clip.createNewSlideEntranceTransition(ctx, it.id))
            session.note.putPendingClips(arrayOf<Clip>(clip).toList())
        }
        view.findViewById<View>(R.id.desktop_frame_web_button)?.setOnClickListener {
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@setOnClickListener
            val ctx = context ?: return@setOnClickListener
            val clip = session.createWebClip()
            clip.setEntranceTransition(Clip.createNewSlideEntranceTransition(ctx, it.id))
            session.note.putPendingClips(arrayOf<Clip>(clip).toList())
        }
        view.findViewById<View>(R.id.desktop_frame_map_button)?.setOnClickListener {
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@setOnClickListener
            val ctx = context ?: return@setOnClickListener
            val clip = session.createMapClip()
            clip.setEntranceTransition(Clip.createNewSlideEntranceTransition(ctx, it.id))
            session.note.putPendingClips(arrayOf<Clip>(clip).toList())
        }

        val cameraButton = view.findViewById<View>(R.id.desktop_frame_camera_button) as? CameraButton
        // The camera button offers two choices, still image and video, each of which starts its
        // own capture.
        cameraButton?.onImageChooseListener = {
            launchImageCapture()
        }
        cameraButton?.onVideoChooseListener = {
            launchVideoCapture()
        }

        view.findViewById<View>(R.id.desktop_frame_picture_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                // Imported results come back through the on*ImportCompleted overrides below; a PDF
                // import uses this button's id as its entrance.
                launchContentPicker()
            }
        }

        profileButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                // The profile dialog's sign-out choice comes back through onSignOutButtonClicked.
                UserProfileDialogFragment().show(childFragmentManager, null)
            }
        }
        settingsButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                startSettingsActivity(this@DesktopFrameFragment)
            }
        }
        // Tapping the submission message in the info view opens the same submission panel as the
        // submission button.
        infoView?.setOnSubmissionClickListener {
            if (isResumed && ClickBacklash.accept()) {
                showSubmissionList()
            }
        }
        infoView?.guideButtonClickListener {
            if (isResumed && ClickBacklash.accept()) {
                goToSupportSite(this@DesktopFrameFragment)
            }
        }
        profileTextButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                showUserProfilePopup()
            }
        }

        return view
    }

    @SuppressLint("SetTextI18n")
    private fun showUserProfilePopup() {
        if (userProfilePopup?.isShowing == true) {
            return
        }

        val ctx = context ?: return

        val contentView = View.inflate(ctx, R.layout.layout_desktop_signout_popup, null)
        val popup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ContextCompat.getDrawable(ctx, R.drawable.popup_background_mtrl_mult))
        popup.isOutsideTouchable = true

        val userNameLabel = popup.contentView.findViewById<View>(R.id.signed_in_user_popup_user_name) as? TextView
        val signInIdLabel = popup.contentView.findViewById<View>(R.id.signed_in_user_popup_sign_in_id) as? TextView

        // Without a session the labels keep their layout text.
        getDrateNixApp(this@DesktopFrameFragment)?.userSession?.signedInUser?.let { signedInUser ->
            userNameLabel?.text = UserNameFormatter.formatName(signedInUser.user.signInId, signedInUser.user.firstName, signedInUser.user.lastName, signedInUser.user.lang)
            // For example, sign-in id "taro" at school "s01" reads "taro@s01".
            signInIdLabel?.text = "${signedInUser.user.signInId}@${signedInUser.credential.schoolId}"
        }

        val signOutButton = popup.contentView.findViewById<View>(R.id.signed_in_user_popup_sign_out_button)
        signOutButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                popup.dismiss()
                // Dismisses the popup before opening the confirm dialog, so the two are never on
                // screen together.
                SignOutConfirmDialogFragment().show(childFragmentManager, null)
            }
        }

        val accessToSupportSiteButton = popup.contentView.findViewById<View>(R.id.access_to_support_site)
        accessToSupportSiteButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                goToSupportSite(this@DesktopFrameFragment)
            }
        }

        // The listener clears itself and the field, so the next tap can open a fresh popup.
        popup.setOnDismissListener {
            userProfilePopup?.setOnDismissListener(null)
            userProfilePopup = null
        }

        userProfilePopup = popup

        val location = IntArray(2)
        profileTextButton?.getLocationInWindow(location)
        // Places the popup just under the profile button, at the top-end edge of the window; for
        // example, a button top of 40 px and a height of 48 px give an offset of 88.
        val offsetY = location[1] + (profileTextButton?.height ?: 0)
        // If profileTextButton is null here, the parent passed to showAtLocation is null.
        popup.showAtLocation(profileTextButton, Gravity.TOP or Gravity.END, 0, offsetY)
    }

    private fun dismissUserProfilePopup() {
        // Removes the listener before dismissing so the field is cleared here in one place; onStop
        // calls this.
        userProfilePopup?.setOnDismissListener(null)
        userProfilePopup?.dismiss()
        userProfilePopup = null
    }

    private fun showTimeline() {
        // Chooses the timeline by the signed-in API version: 11 or lower opens TimelineFragment,
        // 12 or higher opens TimelineOnApi12Fragment. Without a session, nothing opens.
        getDrateNixApp(this)?.userSession?.let { session ->
            if (session.signedInUser.apiVersion < 12) {
                showOldTimeline(session)
            } else {
                showTimelineOnApi12(session)
            }
        }
    }

    private fun showOldTimeline(session: UserSession) {
        val courseId = session.courseChannel?.courseId ?: return
        // Without a course channel or a back-stack name from the manager, no panel is shown.
        val backStackName = getBackStackManager(this)?.nextBackStack() ?: return
        // The panel and the scrim go in one transaction under one back-stack name, so popping that
        // entry in onScrimClicked removes both together.
        childFragmentManager.beginTransaction()
                .add(R.id.desktop_frame_side_menu_host, TimelineFragment.newInstance(courseId))
                .add(R.id.desktop_frame_scrim_host, ScrimFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(backStackName)
                .commit()
    }

    private fun showTimelineOnApi12(session: UserSession) {
        val courseId = session.courseChannel?.courseId ?: return
        val backStackName = getBackStackManager(this)?.nextBackStack() ?: return
        childFragmentManager.beginTransaction()
                .add(R.id.desktop_frame_side_menu_host, TimelineOnApi12Fragment.newInstance(courseId))
                .add(R.id.desktop_frame_scrim_host, ScrimFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(backStackName)
                .commit()
    }

    private fun showSubmissionList() {
        // Same panel-plus-scrim pattern as the timeline, with the submission list in the side
        // host.
        val backStackName = getBackStackManager(this)?.nextBackStack() ?: return
        childFragmentManager.beginTransaction()
                .add(R.id.desktop_frame_side_menu_host, SubmissionListFragment())
                .add(R.id.desktop_frame_scrim_host, ScrimFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(backStackName)
                .commit()
    }

    private fun showMaterialBox() {
        // Same pattern again with the material box; files picked there come back through
        // onMaterialBoxFileClicked.
        val backStackName = getBackStackManager(this)?.nextBackStack() ?: return
        childFragmentManager.beginTransaction()
                .add(R.id.desktop_frame_side_menu_host, MaterialBoxFragment())
                .add(R.id.desktop_frame_scrim_host, ScrimFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(backStackName)
                .commit()
    }

    override fun onActivityCreated(@Nullable savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only on a fresh start with no child fragments; after a restore the children already
        // exist and nothing is added. When a note is already open, the desktop is shown with no
        // menu over it.
        if (hasNoChildFragments(this)) {
            if (getDrateNixApp(this)?.userSession?.note?.isOpened == true) {
                return
            }
            LoiLog.d("hasNoChildFragments=true")
            childFragmentManager.beginTransaction()
                    .add(R.id.desktop_frame_side_menu_host, MainMenuFragment())
                    .add(R.id.desktop_frame_scrim_host, ScrimFragment())
                    .commit()
        }
    }

    override fun onStart() {
        // Acquires in order: back-key ownership, bus registration, the text bar raised by the
        // reserved bottom bar, and visible system bars. Then it fills in the user name and starts
        // the session's refresh work. onStop undoes these.
        super.onStart()

        // The guard keeps ownership from being taken twice if onStart runs again before onStop has
        // released it.
        if (backKeyOwnerShip == null) {
            backKeyOwnerShip = getDrateNixActivity(this)?.takeOwnershipForBackKey(this)
        }

        getDrateNixApp(this)?.busRegister(this)

        getDrateNixActivity(this)?.shiftSlideUpTextBar(-(resources.getDimension(R.dimen.desktop_reserved_bottom_bar)))
        getDrateNixActivity(this)?.showSystemBars()

        getDrateNixApp(this)?.userSession?.let { session ->
            if (isTablet) {
                val user = session.signedInUser.user
                val userName = UserNameFormatter.formatName(user.signInId, user.firstName, user.lastName, user.lang)
                infoView?.setUserName(userName)
                profileTextButton?.text = userName
                profileTextButton?.visibility = View.VISIBLE
            } else {
                infoView?.setUserName("")
                profileTextButton?.text = ""
                profileTextButton?.visibility = View.GONE
            }
            session.triggerQueryTimelineUnreadCount()
            session.updateNetworkAdapterAcceralatorState()
            session.destroyScreenDistributor()

            if (session.isServerUrlChanged()) {
                // Deferred with postOnUi, so the isResumed check runs after this call returns; if
                // the fragment is not resumed by then, the dialog is skipped.
                postOnUi {
                    if (isResumed) {
                        FullySignOutDialogFragment().show(childFragmentManager, null)
                    }
                }
            }
        }
    }

    override fun onFullySignedOut() {
        // Full sign-out is reported to the host in the same way as a normal sign-out.
        val listener = (parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener)
        listener?.onDesktopFrameSignedOut()
    }

    private fun getSideMenuWidth(): Int {
        // Returns 0 when the side host is empty or its fragment is hidden; otherwise it returns
        // the host view's current width in pixels.
        val sideMenuHostFragment = childFragmentManager.findFragmentById(R.id.desktop_frame_side_menu_host) ?: return 0
        if (sideMenuHostFragment.isVisible) {
            return sideMenuHost?.width ?: 0
        }
        return 0
    }

    override fun onStop() {
        super.onStop()

        // Both popups are closed here so none stays up while the fragment is stopped.
        dismissUserProfilePopup()

        // The text bar goes back to offset 0, undoing the shift made in onStart.
        getDrateNixActivity(this)?.shiftSlideUpTextBar(0f)

        textCardTemplatePopup?.dismiss()
        textCardTemplatePopup = null

        getDrateNixApp(this)?.busUnregister(this)

        submissionButton?.hideProgress()
        shareButton?.hideProgress()
        materialButton?.hideProgress()

        // Cancels any pending 500 ms refresh so none fires while the fragment is stopped.
        stopSubmissionCountDown()

        // Ownership goes back to the activity only if it was taken, and the field is cleared so
        // the next onStart takes it again.
        if (backKeyOwnerShip != null) {
            getDrateNixActivity(this)?.releaseOwnershipForBackKey(backKeyOwnerShip)
            backKeyOwnerShip = null
        }

        handleException(this) {
            // The note is saved on every stop; handleException wraps the save.
            getDrateNixApp(this@DesktopFrameFragment)?.userSession?.note?.saveImmediate()
        }
    }

    override fun onBackPressed(): Boolean {
        // Back with an empty side host opens the main menu and consumes the key. Otherwise it
        // returns false and leaves the key to the caller, for example to pop an open panel.
        if (childFragmentManager.findFragmentById(R.id.desktop_frame_side_menu_host) == null) {
            childFragmentManager.beginTransaction()
                    .add(R.id.desktop_frame_side_menu_host, MainMenuFragment())
                    .add(R.id.desktop_frame_scrim_host, ScrimFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit()
            return true
        }

        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaches the listener and note from the desktop before dropping the view references, so
        // the view keeps no link to this fragment or the note.
        desktopView?.setListener(null)
        desktopView?.setNote(null)

        textCardButton = null
        shareButton = null
        submissionButton = null
        materialButton = null
        profileButton = null
        settingsButton = null
        profileTextButton = null
        infoView = null
        versionLabel = null
        sideMenuHost = null
        desktopView = null
    }

    @SuppressLint("InflateParams")
    private fun showTextCardTemplatePopup(view: View) {
        val ctx = context ?: return
        val act = activity ?: return

        textCardTemplatePopup = PopupWindow(ctx)
        textCardTemplatePopup?.contentView = act.layoutInflater.inflate(R.layout.layout_desktop_text_card_template, null)

        val packageName = act.packageName

        for (i in 1..10) {
            val buttonId = resources.getIdentifier("desktop_text_card_background_${i}_button", "id", packageName)
            textCardTemplatePopup?.contentView?.findViewById<View>(buttonId)?.setOnClickListener {
                if (isResumed && ClickBacklash.accept()) {
                    val colorView = it as? TextView ?: return@setOnClickListener

                    val foreColor = colorView.currentTextColor
                    val backColor = Color.parseColor(colorView.tag as String)

                    // The popup is closed and forgotten before the clip is created, so a later tap
                    // opens a fresh one.
                    textCardTemplatePopup?.dismiss()
                    textCardTemplatePopup = null

                    onTextCardTemplateButtonClicked(foreColor, backColor)
                }
            }
        }

        textCardTemplatePopup?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        textCardTemplatePopup?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        textCardTemplatePopup?.isOutsideTouchable = true
        textCardTemplatePopup?.isFocusable = true
        textCardTemplatePopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The margin is in raw pixels and the offsets are scaled by density; at density 2.0 the
        // popup sits at x = 20 + 150 = 170 and y = 20 + 50 = 70 pixels.
        val margin = 20f
        textCardTemplatePopup?.showAtLocation(view, Gravity.START or Gravity.TOP,
                (margin + 75 * resources.displayMetrics.density).toInt(),
                (margin + 25 * resources.displayMetrics.density).toInt())
    }

    private fun setClipEndButtonsVisibility() {
        // A course with id 0 makes all three end-point buttons INVISIBLE, which keeps their layout
        // space; any other course shows them. When there is no note or course, visibility is left
        // as it was.
        getDrateNixApp(this)?.userSession?.note?.let { note ->
            note.course?.let { course ->
                if (course.id == 0L) {
                    materialButton?.visibility = View.INVISIBLE
                    submissionButton?.visibility = View.INVISIBLE
                    shareButton?.visibility = View.INVISIBLE
                } else {
                    materialButton?.visibility = View.VISIBLE
                    submissionButton?.visibility = View.VISIBLE
                    shareButton?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onNoteOpened(isNewNote: Boolean, @NonNull message: String) {
        // Opening a note closes the menu, shows any non-blank message from the open step, and
        // refreshes the end-point buttons for the new course.
        hideMainMenu()

        if (message.isNotBlank()) {
            MessageDialogFragment.newInstance(message).show(childFragmentManager, null)
        }

        setClipEndButtonsVisibility()
    }

    override fun onPictureImportCompleted(clip: PictureClip, entranceId: Int) {
        // Each import callback calls super first, then gives the clip an entrance from the view id
        // it was started from and queues it on the note. The video and audio callbacks below do
        // the same.
        super.onPictureImportCompleted(clip, entranceId)

        val ctx = context ?: return

        clip.setEntranceTransition(Clip.createNewSlideEntranceTransition(ctx, entranceId))
        getDrateNixApp(this)?.userSession?.note?.putPendingClips(arrayOf<Clip>(clip).toList())
    }

    override fun onVideoImportCompleted(clip: VideoClip, entranceId: Int) {
        super.onVideoImportCompleted(clip, entranceId)

        val ctx = context ?: return

        clip.setEntranceTransition(Clip.createNewSlideEntranceTransition(ctx, entranceId))
        getDrateNixApp(this)?.userSession?.note?.putPendingClips(arrayOf<Clip>(clip).toList())
    }

    override fun onAudioImportCompleted(clip: AudioClip, entranceId: Int) {
        super.onAudioImportCompleted(clip, entranceId)

        val ctx = context ?: return

        clip.setEntranceTransition(Clip.createNewSlideEntranceTransition(ctx, entranceId))
        getDrateNixApp(this)?.userSession?.note?.putPendingClips(arrayOf<Clip>(clip).toList())
    }

    override fun onPdfImportCompleted(clips: List<Clip>) {
        super.onPdfImportCompleted(clips)

        val ctx = context ?: return

        // An empty import adds nothing. Otherwise only the top of the first clip's chain gets an
        // entrance transition, from the picture button, and the whole list is queued.
        if (clips.isEmpty()) {
            return
        }

        val entranceTransition = Clip.createNewSlideEntranceTransition(ctx, R.id.desktop_frame_picture_button)
        NodeUtils.getTop(clips.first()).setEntranceTransition(entranceTransition)

        getDrateNixApp(this)?.userSession?.note?.putPendingClips(clips)
    }

    @Subscribe
    fun onNoteStateChanged(@NonNull event: NoteStateEvent) {
        // Bus events are handled on the UI thread through runOnUi, and each handler drops the
        // event once the fragment is no longer added.
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession

            if (session != null && session.note.isOpened) {
                // For example, group "Class 2" and subject "Science" show as "Class 2 Science".
                session.note.course?.let { course ->
                    infoView?.setCourseName(course.userGroupName + " " + course.subjectName)
                }
                infoView?.setNoteName(session.note.title)
                syncSubmissionMessage()

                session.triggerQueryTimelineUnreadCount(session.courseChannel?.courseId)
            } else {
                // With no open note, the course, note name, submission message and share badge are
                // all cleared.
                infoView?.setCourseName("")
                infoView?.setNoteName("")

                hideSubmissionMessage()
                shareButton?.hideBadge()
            }
        }
    }

    @Subscribe
    fun onNoteRenamedEvent(@NonNull e: NoteRenamedEvent) {
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@runOnUi

            if (session.note.isOpened) {
                // Only a rename of the note now open changes the title; renames of other notes are
                // ignored.
                if (session.note.id == e.localNoteId) {
                    infoView?.setNoteName(session.note.title)
                }
            }
        }
    }

    @Subscribe
    fun onSubmissionMessageEvent(@NonNull event: SubmissionMessageEvent) {
        // NONE is dropped before the UI hop; other actions refresh only when they concern the
        // current course channel.
        if (event.action == SubmissionMessageEvent.Action.NONE) {
            return
        }

        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@runOnUi
            val courseChannel = session.courseChannel ?: return@runOnUi

            if (courseChannel.courseId != event.courseId) {
                return@runOnUi
            }

            syncSubmissionMessage(courseChannel)
        }
    }

    private fun runSubmissionCountDown() {
        // A single-shot 500 ms timer. It clears its handle before calling syncSubmissionMessage,
        // which schedules the next one, so the message refreshes about twice a second until
        // hideSubmissionMessage or onStop cancels it.
        if (submissionCountDownHandle != null) {
            return
        }

        submissionCountDownHandle = postOnUiWithCancel({
            submissionCountDownHandle = null
            if (!isAdded) {
                return@postOnUiWithCancel
            }

            syncSubmissionMessage()
        }, 500)
    }

    private fun stopSubmissionCountDown() {
        // Cancels the pending refresh, if any, and clears the handle so runSubmissionCountDown can
        // schedule again.
        submissionCountDownHandle?.cancel()
        submissionCountDownHandle = null
    }

    @Subscribe
    fun onSubmitDocumentEvent(@NonNull event: SubmitDocumentEvent) {
        // Updates progress only for personal sign-in and for work that was not canceled. RUNNING
        // with a progress value updates the submission button; RUNNING without one leaves it as it
        // is; any other state hides the progress.
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            if (event.cancelState.cancelToken.isCanceled) {
                return@runOnUi
            }
            if (getDrateNixApp(this@DesktopFrameFragment)?.signInState != SignInState.PERSONAL_SIGNED_IN) {
                return@runOnUi
            }

            when (event.publishState) {
                PublishState.RUNNING -> event.progress?.let { progress ->
                    submissionButton?.setProgress(progress)
                }
                else -> submissionButton?.hideProgress()
            }
        }
    }

    @Subscribe
    fun onSendDocumentEvent(@NonNull event: SendDocumentEvent) {
        // The same rules as for submissions, applied to the share button.
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            if (event.cancelState.cancelToken.isCanceled) {
                return@runOnUi
            }
            if (getDrateNixApp(this@DesktopFrameFragment)?.signInState != SignInState.PERSONAL_SIGNED_IN) {
                return@runOnUi
            }

            when (event.publishState) {
                PublishState.RUNNING -> event.progress?.let { progress ->
                    shareButton?.setProgress(progress)
                }
                else -> shareButton?.hideProgress()
            }
        }
    }

    @Subscribe
    fun onSaveToMaterialsEvent(@NonNull event: SaveToMaterialsEvent) {
        // The same rules again, applied to the material button.
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            if (event.cancelState.cancelToken.isCanceled) {
                return@runOnUi
            }
            if (getDrateNixApp(this@DesktopFrameFragment)?.signInState != SignInState.PERSONAL_SIGNED_IN) {
                return@runOnUi
            }

            when (event.publishState) {
                PublishState.RUNNING -> event.progress?.let { progress ->
                    materialButton?.setProgress(progress)
                }
                else -> materialButton?.hideProgress()
            }
        }
    }

    private fun syncSubmissionMessage() {
        // Refreshes from the session's current course channel; a missing session or channel hides
        // the message.
        syncSubmissionMessage(getDrateNixApp(this)?.userSession?.courseChannel)
    }

    private fun syncSubmissionMessage(courseChannel: CourseChannel?) {
        // Hides everything when there is no channel, no submission info, or a count of zero or
        // less. Completed submissions show a message with a check mark; open ones show a message,
        // a countdown and the unsubmitted count. Either visible case schedules the next 500 ms
        // refresh; a null context returns without hiding or scheduling.
        if (courseChannel == null) {
            hideSubmissionMessage()
            return
        }

        val ctx = context ?: return

        val info = courseChannel.submissionInfo
        if (info == null) {
            hideSubmissionMessage()
            return
        }

        // updateState runs before count and isCompleted are read, so both reflect the current
        // time.
        info.updateState()
        if (info.count <= 0) {
            hideSubmissionMessage()
            return
        }

        if (info.isCompleted) {
            var message = info.getMessage(ctx)

            // A completed submission always shows some text, falling back to the
            // submission_completed string when the info has none.
            if (message.isNullOrBlank()) {
                message = getString(R.string.submission_completed)
            }

            infoView?.showSubmissionMessage(message!!)
            infoView?.showSubmissionCheckMark()
            infoView?.hideSubmissionCountDown()

            submissionButton?.showCheckBadge()
        } else {
            infoView?.hideSubmissionCheckMark()

            var message = info.getMessage(ctx)
            // A blank message falls back to the default submission text, but a null message hides
            // the whole block.
            if (message != null && message.isBlank()) {
                message = getString(R.string.default_submission_message)
            }
            if (message == null) {
                hideSubmissionMessage()
                return
            }

            infoView?.showSubmissionMessage(message)
            val countDownText = info.getCountDownText(ctx)
            if (countDownText.isNullOrBlank()) {
                infoView?.hideSubmissionCountDown()
            } else {
                infoView?.showSubmissionCountDown(countDownText!!)
            }

            // The badge shows the unsubmitted count, narrowed to Int.
            submissionButton?.showCountBadge(info.unsubmittedCount.toInt())
        }

        runSubmissionCountDown()
    }

    private fun hideSubmissionMessage() {
        // Stops the refresh loop first, then clears the message, check mark, countdown and badge.
        stopSubmissionCountDown()
        infoView?.hideSubmissionMessage()
        infoView?.hideSubmissionCheckMark()
        infoView?.hideSubmissionCountDown()
        submissionButton?.hideBadge()
    }

    private fun hideMainMenu() {
        // Removes whatever fragment the side host holds, not only the main menu, together with the
        // scrim, in one transaction. The back stack is not touched.
        val mainMenuFragment = childFragmentManager.findFragmentById(R.id.desktop_frame_side_menu_host)
        val scrimFragment = childFragmentManager.findFragmentById(R.id.desktop_frame_scrim_host)

        if (mainMenuFragment != null || scrimFragment != null) {
            val transaction = childFragmentManager.beginTransaction()
            if (mainMenuFragment != null) {
                transaction.remove(mainMenuFragment)
            }
            if (scrimFragment != null) {
                transaction.remove(scrimFragment)
            }
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .commit()
        }
    }

    /// MainMenuFragment.OnMainMenuListener

    override fun onBeginMainMenu() {
        // Below 768 dp the profile FAB appears along with settings. Each flag marks a show
        // animation that onShown has not yet finished.
        if (!isHighTablet) {
            isProfileButtonShowing = true
            profileButton?.show(profileButtonListener)
        }
        isSettingsButtonShowing = true
        settingsButton?.show(settingsButtonListener)
    }

    override fun onEndMainMenu() {
        // A show animation still running is cancelled before hide, so the FAB does not end up
        // shown after the menu has closed.
        if (isProfileButtonShowing) {
            profileButton?.animate()?.cancel()
            isProfileButtonShowing = false
        }
        profileButton?.hide(profileButtonListener)

        if (isSettingsButtonShowing) {
            settingsButton?.animate()?.cancel()
            isSettingsButtonShowing = false
        }
        settingsButton?.hide(settingsButtonListener)
    }

    override fun onMainMenuBackStackChanged() {
        // The main menu's back-stack changes are passed on to the host.
        val listener = (parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener)
        listener?.onDesktopFrameMainMenuBackStackChanged()
    }

    override fun onSignOutButtonClicked() {
        // The main menu's sign-out button asks for the same confirmation as the profile popup.
        SignOutConfirmDialogFragment().show(childFragmentManager, null)
    }

    override fun onSignOutConfirmed() {
        signOut()
    }

    private fun signOut() {
        // Suspends workers first. With a note open, it saves that note and then
        // onSaveNoteCompleted moves on to uploading all notes; otherwise it uploads at once. The
        // chain ends in SignOutDialogFragment, or in onForceSignOutCanceled, which resumes the
        // workers.
        getDrateNixApp(this)?.userSession?.let { session ->
            session.suspendWorkers()
            if (session.note.isOpened) {
                SaveNoteDialogFragment.newInstance().show(childFragmentManager, null)
            } else {
                UploadAllNoteDialogFragment.newInstance().show(childFragmentManager, null)
            }
        }
    }

    override fun onSaveNoteCompleted(@Nullable transit: Bundle?) {
        // Saving is always followed by uploading every note.
        UploadAllNoteDialogFragment.newInstance().show(childFragmentManager, null)
    }

    override fun onUploadAllNoteCompleted(@NonNull result: Result<Unit>) {
        // A cancelled upload asks whether to force sign-out. A failed upload shows the error, and
        // dismissing it leads to the same question. A successful upload goes to conflict handling
        // when conflicts exist, and to sign-out otherwise.
        val session = getDrateNixApp(this)?.userSession ?: return
        if (!result.cancelToken.isCanceled) {
            if (result.exception != null) {
                MessageDialogFragment.newInstance(SIGN_OUT_MESSAGE_DIALOG_CODE, getString(R.string.failed_to_upload_notes_format, result.exception?.message))
                        .show(childFragmentManager, null)
                return
            } else {
                val value = result.value
                if (session.existsConflictNotes()) {
                    HandleNoteEditConflictDialogFragment().show(childFragmentManager, null)
                    return
                } else {
                    SignOutDialogFragment().show(childFragmentManager, null)
                    return
                }
            }
        }

        ConfirmForceSignOutDialogFragment().show(childFragmentManager, null)
    }

    override fun onHandleNoteEditConflictCompleted(@NonNull result: Result<String>) {
        // Cancellation simply stops here. An error shows the failure message. A null remote note
        // id goes on to sign-out. A non-null id uploads all notes again, which checks for
        // conflicts once more.
        if (result.cancelToken.isCanceled) {
            return
        }

        if (result.exception != null) {
            MessageDialogFragment.newInstance(SIGN_OUT_MESSAGE_DIALOG_CODE, getString(R.string.failed_to_upload_notes_format, result.exception?.message))
                    .show(childFragmentManager, null)
            return
        }

        val remoteNoteId = result.value
        if (remoteNoteId == null) {
            SignOutDialogFragment().show(childFragmentManager, null)
        } else {
            UploadAllNoteDialogFragment.newInstance().show(childFragmentManager, null)
        }
    }

    override fun onMessageDialogDismissed(code: Int, @Nullable transit: Bundle?) {
        // Only the sign-out failure dialog leads on; other message dialogs end here.
        if (code == SIGN_OUT_MESSAGE_DIALOG_CODE) {
            ConfirmForceSignOutDialogFragment().show(childFragmentManager, null)
            return
        }
    }

    override fun onForceSignOutConfirmed() {
        // The user accepted signing out despite the failed or cancelled upload.
        SignOutDialogFragment().show(childFragmentManager, null)
    }

    override fun onForceSignOutCanceled() {
        // Declining undoes the suspendWorkers call made in signOut.
        getDrateNixApp(this)?.userSession?.resumeWorkers()
    }

    override fun onSignedOut() {
        // The sign-out dialog has finished; the host is told to leave this screen.
        val listener = (parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener)
        listener?.onDesktopFrameSignedOut()
    }

    /// SideMenuInteractionListener

    override fun onSideMenuStarted(requestWidth: Int) {
        // The side host is limited to the width the menu asks for, and the text bar drops to
        // offset 0 while a menu is open; onSideMenuStopped raises it again.
        sideMenuHost?.setMaxWidth(requestWidth)
        getDrateNixActivity(this)?.shiftSlideUpTextBar(0f)
    }

    override fun onSideMenuStopped() {
        // The same shift as in onStart, restored once the side menu stops.
        getDrateNixActivity(this)?.shiftSlideUpTextBar(-(resources.getDimension(R.dimen.desktop_reserved_bottom_bar)))
    }

    override fun onScrimClicked(id: Int) {
        // A scrim tap over the main menu closes it only when a note is open and none of the three
        // list pages is editing; with no note open, the menu stays. Over any other panel, a tap
        // refreshes the timeline state and then pops the last back-stack entry, removing the panel
        // and its scrim.
        if (!isResumed || !ClickBacklash.accept()) {
            return
        }
        handleException(this) {
            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@handleException
            val subFragment = childFragmentManager.findFragmentById(R.id.desktop_frame_side_menu_host)
            if (subFragment is MainMenuFragment) {
                if (session.note.isOpened) {
                    if ((subFragment.frontPageContentFragment as? NoteListPageContentFragment)?.isEditing == true) {
                        return@handleException
                    }
                    if ((subFragment.frontPageContentFragment as? MyNotesListContentFragment)?.isEditing == true) {
                        return@handleException
                    }
                    if ((subFragment.frontPageContentFragment as? CourseListPageContentFragment)?.isEditing == true) {
                        return@handleException
                    }

                    hideMainMenu()
                }
            } else {
                when (subFragment) {
                    is TimelineFragment -> session.triggerClearUnreadSharedFiles(subFragment.courseId)
                    is TimelineOnApi12Fragment -> session.triggerQueryTimelineUnreadCount(subFragment.courseId)
                }
                getBackStackManager(this@DesktopFrameFragment)?.popLastBackStackOn(childFragmentManager)
            }
        }
    }

    private fun onTextCardTemplateButtonClicked(foreColor: Int, backColor: Int) {
        // Creates a text clip in the given colours, slides it in from the text button, and queues
        // it on the note.
        val session = getDrateNixApp(this)?.userSession ?: return
        val ctx = context ?: return

        val clip = session.createTextClip(foreColor, backColor)
        clip.setEntranceTransition(Clip.createNewSlideEntranceTransition(ctx, R.id.desktop_frame_text_button))

        session.note.putPendingClips(arrayOf<Clip>(clip).toList())
    }

    // region SubmissionListFragment.OnSubmissionListInteractionListener

    override fun onSubmissionSelected(@NonNull headlineAndClock: SubmissionHeadlineAndClock) {
        // A submission picked in the list is passed to the host unchanged.
        val listener = (parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener)
        listener?.onDesktopFrameSubmissionSelected(headlineAndClock)
    }

    // endregion

    // region MaterialBoxFragment.OnFileClickedListener

    override fun onMaterialBoxFileClicked(@NonNull file: MaterialBoxFile) {
        // A material-box file is passed on to the host to open.
        val listener = (parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener)
        listener?.onDesktopFrameMaterialSelected(file)
    }

    // endregion

    // region TimelineFragment.OnTimelineEntryClickedListener

    override fun onTimelineEntryClicked(@Nullable documentSource: DocumentSource?) {
        // A null source means the entry has nothing to open, so the click is ignored.
        if (documentSource == null) {
            return
        }
        val listener = (parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener)
        listener?.onDesktopFrameDocumentSelected(documentSource)
    }

    // endregion

    // region TimelineOnApi12Fragment.OnTimelineEntryClickedListener

    override fun onTimelineOnApi12EntryClicked(@Nullable documentSource: DocumentSource?) {
        // Same as the older timeline's callback, for entries from the API 12 timeline.
        if (documentSource == null) {
            return
        }

        val listener = (parentFragment as? OnInteractionListener) ?: (activity as? OnInteractionListener)
        listener?.onDesktopFrameDocumentSelected(documentSource)
    }

    // endregion

    private fun isCurrentCourse(courseId: Long?): Boolean {
        // False when the id is null or no note or course is open; otherwise it compares the id
        // with the open note's course id, so 5 against 5 gives true. Bus handlers use it to ignore
        // other courses.
        if (courseId == null) {
            return false
        }

        val course = getDrateNixApp(this)?.userSession?.note?.course ?: return false

        val check = courseId!!
        return course.id == check
    }

    @Subscribe
    fun onCourseInfoEvent(@NonNull e: CourseInfoEvent) {
        // Only LOAD and REFRESH for the open course trigger a new unread-count query.
        if (e.action != CourseInfoEvent.Action.LOAD && e.action != CourseInfoEvent.Action.REFRESH) {
            return
        }
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            if (!isCurrentCourse(e.courseId)) {
                return@runOnUi
            }
            getDrateNixApp(this@DesktopFrameFragment)?.userSession?.triggerQueryTimelineUnreadCount(e.courseId)
        }
    }

    @Subscribe
    fun onTimelineUnreadCountEvent(@NonNull e: TimelineUnreadCountEvent) {
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            if (!isCurrentCourse(e.courseId)) {
                return@runOnUi
            }

            LoiLog.d(e.toString())

            // A positive count shows a number badge on the share button; zero or less removes it.
            if (e.count > 0) {
                shareButton?.showCountBadge(e.count)
            } else {
                shareButton?.hideBadge()
            }
        }
    }

    @Subscribe
    fun onWillBeSentEvent(@NonNull e: WillBeSentEvent) {
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            if (!isCurrentCourse(e.courseId)) {
                return@runOnUi
            }
            LoiLog.d(e.toString())

            // The share button flashes for the time the event gives, for a send that is about to
            // happen.
            shareButton?.startFlash(e.durationMills)
        }
    }

    @Subscribe
    fun onSentEvent(@NonNull e: SentEvent) {
        runOnUi {
            // Needs the fragment resumed, not only added. The download runs in a headless child
            // fragment, added without a container and committed allowing state loss, which reports
            // back through the onBackgroundDownloadDocument callbacks.
            if (!isResumed) {
                return@runOnUi
            }
            if (!isCurrentCourse(e.courseId)) {
                return@runOnUi
            }
            LoiLog.d(e.toString())

            getDrateNixApp(this@DesktopFrameFragment)?.userSession?.triggerQueryUnreadSharedFilesCount(e.courseId)

            val fragment = BackgroundDownloadDocumentFragment.newInstance(e.courseId, e.documentId, ShareType.SEND)
            childFragmentManager.beginTransaction()
                    .add(fragment, null)
                    .commitAllowingStateLoss()
        }
    }

    @Subscribe
    fun onWillBeDistributedEvent(@NonNull e: WillBeDistributedEvent) {
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            if (!isCurrentCourse(e.courseId)) {
                return@runOnUi
            }
            LoiLog.d(e.toString())

            // Same flash as for a send, here for an upcoming distribution.
            shareButton?.startFlash(e.durationMills)
        }
    }

    @Subscribe
    fun onDistributedEvent(@NonNull e: DistributedEvent) {
        runOnUi {
            // Like onSentEvent, but it refreshes the timeline unread count and downloads with
            // ShareType.DISTRIBUTE.
            if (!isResumed) {
                return@runOnUi
            }
            if (!isCurrentCourse(e.courseId)) {
                return@runOnUi
            }
            LoiLog.d(e.toString())

            getDrateNixApp(this@DesktopFrameFragment)?.userSession?.triggerQueryTimelineUnreadCount(e.courseId)

            val fragment = BackgroundDownloadDocumentFragment.newInstance(e.courseId, e.documentId, ShareType.DISTRIBUTE)
            childFragmentManager.beginTransaction()
                    .add(fragment, null)
                    .commitAllowingStateLoss()
        }
    }

    @Subscribe
    fun onRepliedEvent(@NonNull e: RepliedEvent) {
        runOnUi {
            // Builds a snapshot source for the reply, tagged with the signed-in user; without a
            // user tag nothing is fetched. A headless snapshot fragment then downloads it.
            if (!isResumed) {
                return@runOnUi
            }
            if (!isCurrentCourse(e.courseId)) {
                return@runOnUi
            }
            LoiLog.d(e.toString())

            val session = getDrateNixApp(this@DesktopFrameFragment)?.userSession ?: return@runOnUi
            val user = session.signedInUser?.user ?: return@runOnUi
            val source = SubmissionDocumentSource(e.documentId, e.pageCount, user.toTag()
                    ?: return@runOnUi, true, DocumentAttachment.snapshotAt(e.snapshotId))

            val fragment = BackgroundDownloadDocumentSnapshotFragment.newInstance(e.courseId, source)
            childFragmentManager.beginTransaction()
                    .add(fragment, null)
                    .commitAllowingStateLoss()
        }
    }

    // region BackgroundDownloadDocumentFragment.OnCompletedListener

    override fun onBackgroundDownloadDocumentStart(@NonNull sender: BackgroundDownloadDocumentFragment) {
        val shareType = sender.shareType
        when (shareType) {
            ShareType.SEND, ShareType.DISTRIBUTE -> {
                // Only the first of several concurrent downloads starts the flash. For example,
                // two starts give a count of 2; the first stop leaves 1 and keeps flashing, and
                // the second reaches 0 and stops it. Negative counts are reset to 0.
                if (willBeSentCount <= 0) {
                    willBeSentCount = 0
                    shareButton?.startFlash()
                }
                willBeSentCount++
            }
            else -> {
            }
        }
    }

    override fun onBackgroundDownloadDocumentStop(@NonNull sender: BackgroundDownloadDocumentFragment) {
        val shareType = sender.shareType
        when (shareType) {
            ShareType.SEND, ShareType.DISTRIBUTE -> {
                // Clamped at zero, so a stop with no matching start cannot leave the counter
                // negative.
                willBeSentCount--
                if (willBeSentCount <= 0) {
                    willBeSentCount = 0
                    shareButton?.stopFlash()
                }
            }
            else -> {
            }
        }
    }

    override fun onBackgroundDownloadDocumentCompleted(@NonNull sender: BackgroundDownloadDocumentFragment, @NonNull result: Result<ArrayList<Clip>>) {
        // The sender fragment is removed first, whatever the outcome, so finished downloaders
        // never pile up as children.
        childFragmentManager.beginTransaction().remove(sender).commit()

        val shareType = sender.shareType ?: return
        val courseId = sender.courseId ?: return
        val ctx = context ?: return

        // Results are dropped for another course, for cancellation, or for a missing share type,
        // course or context. An exception goes to the bus as an ExceptionEvent.
        if (!isCurrentCourse(courseId)) {
            return
        }

        if (result.cancelToken.isCanceled) {
            return
        }

        if (result.exception != null) {
            getDrateNixApp(this@DesktopFrameFragment)?.busPost(ExceptionEvent(result.exception!!))
            return
        }

        handleException(this@DesktopFrameFragment) {
            val clips = result.value ?: return@handleException

            if (clips.size <= 0) {
                return@handleException
            }

            // Only the first clip gets the entrance transition, from the share button; all clips
            // are queued and the unread shared-files count is refreshed. With no share button,
            // nothing is added.
            shareButton?.let { shareButton ->
                clips[0].setEntranceTransition(Clip.createShareSlideEntranceTransition(ctx, shareButton.id))
                getDrateNixApp(this@DesktopFrameFragment)?.userSession?.note?.putPendingClips(clips)

                getDrateNixApp(this@DesktopFrameFragment)?.userSession?.triggerQueryUnreadSharedFilesCount(courseId)
            }
        }
    }

    // endregion

    // region BackgroundDownloadDocumentSnapshotFragment.OnDownloadListener

    override fun onBackgroundDownloadDocumentSnapshotStart() {
        // Snapshot downloads start and stop the flash directly, without going through
        // willBeSentCount.
        shareButton?.startFlash()
    }

    override fun onBackgroundDownloadDocumentSnapshotStop() {
        shareButton?.stopFlash()
    }

    override fun onBackgroundDownloadDocumentSnapshotSucceeded(@NonNull sender: BackgroundDownloadDocumentSnapshotFragment, @NonNull clips: ArrayList<Clip>) {
        // Same steps as for document downloads: remove the sender, check the course, then queue
        // the clips with the first one entering from the share button.
        childFragmentManager.beginTransaction().remove(sender).commit()

        val courseId = sender.courseId ?: return
        val ctx = context ?: return

        if (!isCurrentCourse(courseId)) {
            return
        }

        handleException(this@DesktopFrameFragment) {
            if (clips.size <= 0) {
                return@handleException
            }

            shareButton?.let { shareButton ->
                clips[0].setEntranceTransition(Clip.createShareSlideEntranceTransition(ctx, shareButton.id))
                getDrateNixApp(this@DesktopFrameFragment)?.userSession?.note?.putPendingClips(clips)

                getDrateNixApp(this@DesktopFrameFragment)?.userSession?.triggerQueryUnreadSharedFilesCount(courseId)
            }
        }
    }

    override fun onBackgroundDownloadDocumentSnapshotFailed(@NonNull sender: BackgroundDownloadDocumentSnapshotFragment) {
        // A failed snapshot only removes its downloader; nothing is shown.
        childFragmentManager.beginTransaction().remove(sender).commit()
    }

    // endregion

    private val profileButtonListener = object : FloatingActionButton.OnVisibilityChangedListener() {

        override fun onShown(@Nullable fab: FloatingActionButton?) {
            // The show animation has ended, so onEndMainMenu no longer needs to cancel it.
            isProfileButtonShowing = false
        }

    }

    private val settingsButtonListener = object : FloatingActionButton.OnVisibilityChangedListener() {

        override fun onShown(@Nullable fab: FloatingActionButton?) {
            // Same for the settings FAB.
            isSettingsButtonShowing = false
        }

    }

    override fun onMediaProvidingStarted() {
        // The back-end status monitor is paused while a capture or picker runs, and resumed in
        // onMediaProvidingCompleted.
        getDrateNixActivity(this)?.suspendBackEndStatusMonitor()
    }

    override fun onMediaProvidingCompleted() {
        getDrateNixActivity(this)?.resumeBackEndStatusMonitor()
    }

}
