/*
 * Shows one submission's documents in a grid and turns header clicks, dialog results and bus
 * events into changes on the view source that the parent SubmissionHostFragment owns. Each change
 * edits that shared viewSource, then calls the header fragment's update methods and
 * handleItemsChanged so the grid and header match. The header slot R.id.submission_header_host
 * holds one child at a time, and each deeper mode (ready comparing, compare tool, edit tool, laser
 * pointer) is pushed on the back stack. onStart registers on the bus, starts the expiry countdown,
 * takes the back key and hooks document-count changes, and onStop undoes each of these. While the
 * host is screen sharing, the grid's geometry and selected items are pushed to the host's screen
 * distributor.
 */
package tv.dratenix.loilonote.submission

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.squareup.otto.Subscribe

import java.util.Date

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.FragmentIndex
import tv.dratenix.loilonote.core.SupportBackKey
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.ComparisonDocumentTag
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SubmissionChangedEvent
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.SubmitReceivedEvent
import tv.dratenix.loilonote.model.UserStatusChangedEvent
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.ListDocumentViewModel
import tv.dratenix.loilonote.view_models.ListStatusViewModel
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.ui.indicator.CircleIndicator

/**
 * Implements the listener interface of every header child and dialog it shows through
 * childFragmentManager, so those children report their results back into this fragment.
 */
class SubmissionFragment : Fragment(),
        SupportBackKey,
        SubmissionHeaderFragment.OnInteractionListener,
        SubmissionReadyComparingHeaderFragment.InteractionListener,
        ConfirmDialogFragment.OnConfirmedListener,
        ConfirmDialogFragment.OnCanceledListener,
        UpdateSubmissionRevealAnswerDialogFragment.OnSucceededListener,
        EditSubmissionMessageDialogFragment.OnSubmittedListener,
        EditSubmissionExpiryDateDialogFragment.OnExpiryDateChangedListener,
        UpdateSubmissionExpiryDateDialogFragment.OnSucceededListener,
        SubmissionCompareToolFragment.InteractionListener,
        SubmissionCompareEditToolFragment.InteractionListener,
        LaserPointerToolFragment.InteractionListener,
        ConfirmCollectiveSendBackDialogFragment.OnClickListener,
        ConfirmStudentsAppVersionDialogFragment.OnConfirmStudentsAppVersionListener,
        ConfirmQuickSendBackDialogFragment.OnClickListener,
        ConfirmStandardSendBackDialogFragment.OnClickListener,
        CollectiveSendBackDialogFragment.InteractionListener {
    /**
     * Set in onCreateView and cleared in onDestroyView, so every use goes through a safe call and
     * does nothing while there is no view.
     */
    private var gridView: DocumentGridView? = null
    /**
     * Started when the source has no documents yet. It is internal so other classes in the module
     * can reach it.
     */
    internal var circleIndicator: CircleIndicator? = null
    /**
     * Read once in onCreate and false when no user is signed in. It gates the message editor and
     * the expiry editor.
     */
    private var isTeacher = false
    /**
     * Non-null only between onStart and onStop while this fragment holds the activity's back key.
     * The null check in onStart keeps it from being taken twice.
     */
    private var backKeyOwnership: FragmentIndex? = null
    /**
     * Non-null while a countdown tick is pending. runCountDownTimer checks it so that only one
     * tick chain runs at a time.
     */
    private var countDownTimerHandle: Cancellable? = null
    /**
     * Created in onActivityCreated and scoped to this fragment through ViewModelProviders.
     */
    internal var listStatusViewModel: ListStatusViewModel? = null
    private var listDocumentViewModel: ListDocumentViewModel? = null

    /**
     * Computed again on every access, and null when the parent is not a SubmissionHostFragment.
     */
    internal val hostFragment get() = getHostFragment()
    internal val headerFragment get() = getHeaderFragment()

    private fun getHostFragment(): SubmissionHostFragment? {
        return parentFragment as? SubmissionHostFragment
    }

    /**
     * The header getters all look up the same container id, so at most one returns non-null: the
     * one matching the fragment that now fills the slot.
     */
    private fun getHeaderFragment(): SubmissionHeaderFragment? {
        return childFragmentManager.findFragmentById(R.id.submission_header_host) as? SubmissionHeaderFragment
    }

    private fun getReadyComparingFragment(): SubmissionReadyComparingHeaderFragment? {
        return childFragmentManager.findFragmentById(R.id.submission_header_host) as? SubmissionReadyComparingHeaderFragment
    }

    private fun getCompareToolFragment(): SubmissionCompareToolFragment? {
        return childFragmentManager.findFragmentById(R.id.submission_header_host) as? SubmissionCompareToolFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The role is cached for the fragment's lifetime and falls back to false when the app,
        // session or user is missing.
        isTeacher = getDrateNixApp(this)?.userSession?.signedInUser?.user?.isTeacher ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_submission, container, false)
        gridView = view.findViewById<View>(R.id.submission_grid_view) as? DocumentGridView
        circleIndicator = view.findViewById<View>(R.id.submission_circle_indicator) as? CircleIndicator

        // The click and check handlers get this fragment, so they can call back into internal
        // members such as onCheckedItemsChanged.
        gridView?.onItemClicked = ItemClickHandler(this)
        gridView?.onItemCheckChanged = CheckedItemsChangedHandler(this)
        // When the grid lays itself out again during comparing, this sends its new geometry to the
        // host's comparison editor. It does nothing unless the fragment is resumed, the source has
        // at least IN_COMPARING state and the grid is laid out.
        gridView?.onGridLayoutChanged = setOnGridLayoutChanged@{ grid ->
            if (isResumed) {
                grid.source?.let { source ->
                    if (source.viewState < DocumentGridViewState.IN_COMPARING) {
                        return@setOnGridLayoutChanged
                    }
                    if (grid.isGridLaidOut) {
                        getHostFragment()?.screenDistributor?.editComparison()?.let { editor ->
                            editor.setScreenSize(grid.clientWidth.toFloat(), grid.clientHeight.toFloat())
                            val gridState = grid.gridState
                            editor.setComparisonData(gridState.size.columnCount,
                                    gridState.size.rowCount, gridState.height,
                                    gridState.scrollOffset)
                            // mapIndexedNotNull takes the index before nulls are dropped. Items
                            // [A, null, B] give two tags with orders 0 and 2, so each tag keeps
                            // its position in the selection order.
                            editor.setItems(source.selectionOrderedItems.mapIndexedNotNull { i, item ->
                                item?.document?.let { doc ->
                                    ComparisonDocumentTag(
                                            doc.id,
                                            item.pageIndex,
                                            doc.author.id,
                                            i)
                                }
                            })
                            // The editor gathers the screen size, grid data and items, and nothing
                            // is sent on until apply is called.
                            editor.apply()
                        }
                    }
                }
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both view models are scoped to this fragment, and their observers are bound to
        // viewLifecycleOwner, so results stop arriving once the view is destroyed.
        listStatusViewModel = ViewModelProviders.of(this).get(ListStatusViewModel::class.java)
        listDocumentViewModel = ViewModelProviders.of(this).get(ListDocumentViewModel::class.java)
        listStatusViewModel?.result?.observe(viewLifecycleOwner, SubmissionFragmentOnActivityCreatedObserver(this))
        listDocumentViewModel?.result?.observe(viewLifecycleOwner, SubmissionDetailsObserver(this))

        // The first header is added only when there are no children yet. On re-creation the child
        // fragment manager already holds the restored one, and adding again would stack a second
        // header in the slot.
        if (hasNoChildFragments()) {
            childFragmentManager
                    .beginTransaction()
                    .add(R.id.submission_header_host, SubmissionHeaderFragment())
                    .commit()
        }

        // Without a host view source the grid gets no source and nothing is reloaded.
        getHostFragment()?.viewSource?.let { viewSource ->
            gridView?.source = viewSource

            // The indicator runs when nothing has arrived yet. A count of 0 or below starts it.
            if (viewSource.documentCount <= 0) {
                circleIndicator?.start()
            }

            // Both reloads use the course id from the headline, and the details reload also uses
            // the submission number, so results match the shown submission.
            listStatusViewModel?.reloadUserStatus(viewSource.headlineAndClock.headline.courseId)
            listDocumentViewModel?.reloadSubmissionDetails(
                    viewSource.headlineAndClock.headline.courseId,
                    viewSource.headlineAndClock.headline.number)
        }
    }

    /**
     * This steps the shared view source back one state and returns false in every case.
     */
    override fun onBackPressed(): Boolean {
        getHostFragment()?.viewSource?.goBack()
        return false
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means the @Subscribe methods get events
        // only while the fragment is started.
        getDrateNixApp(this)?.busRegister(this)
        runCountDownTimer()

        // The null check keeps ownership from being taken twice when onStart runs again without a
        // matching onStop.
        if (backKeyOwnership == null) {
            backKeyOwnership = getDrateNixActivity(this)?.takeOwnershipForBackKey(this)
        }

        // The callback fetches host and source again on each call instead of capturing them, and
        // onStop sets it back to null.
        getHostFragment()?.viewSource?.onDocumentCountChanged = {
            getHostFragment()?.viewSource?.let { viewSource ->
                getHeaderFragment()?.updateUi(viewSource)
            }
        }

        // The header is refreshed at once because the source may have changed while the fragment
        // was stopped.
        getHostFragment()?.viewSource?.let { viewSource ->
            getHeaderFragment()?.updateUi(viewSource)
        }
    }

    override fun onResume() {
        super.onResume()
        // When the host is already sharing on resume, this sends the current grid state to
        // receivers again.
        initScreenSharing()
    }

    override fun onStop() {
        super.onStop()
        getDrateNixApp(this)?.busUnregister(this)
        stopCountDownTimer()

        backKeyOwnership?.let { ownership ->
            getDrateNixActivity(this)?.releaseOwnershipForBackKey(ownership)
            backKeyOwnership = null
        }

        // This clears the callback installed in onStart, so a stopped fragment does not update its
        // header.
        getHostFragment()?.viewSource?.onDocumentCountChanged = null
    }

    override fun onDestroyView() {
        // References are dropped before super so later callbacks see null and skip work on a view
        // that is gone.
        circleIndicator = null
        gridView = null
        super.onDestroyView()
    }

    @Subscribe
    fun onUserStatusChanged(event: UserStatusChangedEvent) {
        // Otto delivers on the posting thread, so the handling is moved to the UI thread. The
        // isAdded check drops events that arrive after the fragment is detached.
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }

            getHostFragment()?.viewSource?.let { viewSource ->
                if (event.courseId == viewSource.headlineAndClock.headline.courseId) {
                    viewSource.mergeUserInfo(event.userInfo)
                    viewSource.handleItemsChanged()
                }
            }
        }
    }

    @Subscribe
    fun onSubmitEvent(event: SubmitReceivedEvent) {
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }

            getHostFragment()?.viewSource?.let { viewSource ->
                val headline = viewSource.headlineAndClock.headline
                // The course and the submission number must both match. Otherwise the document
                // belongs to another submission and is dropped.
                if (event.courseId != headline.courseId
                        || headline.number != event.submissionNumber) {
                    return@runOnUi
                }

                viewSource.mergeDocument(event.document)
                viewSource.handleItemsChanged()
            }
        }
    }

    @Subscribe
    fun onSubmissionChanged(event: SubmissionChangedEvent) {
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }

            getHostFragment()?.viewSource?.let { viewSource ->
                if (event.courseId != viewSource.headlineAndClock.headline.courseId
                        || event.submissionNumber != viewSource.headlineAndClock.headline.number) {
                    return@runOnUi
                }

                // Only UPDATE is handled. Any other action falls through without effect.
                if (event.action == SubmissionChangedEvent.Action.UPDATE) {
                    val headerFragment = getHeaderFragment()

                    // Each non-null field of the event is applied on its own, so a single event
                    // can update the message, author masking, reveal setting and expiry together.
                    if (event.message != null) {
                        viewSource.replaceMessage(event.message)
                        headerFragment?.updateMessageUi(viewSource)
                    }

                    if (event.hideAuthor != null) {
                        // The mode is read before replaceHideAuthor so the old masking state can
                        // be compared after the change.
                        val wasSuppressed =
                                viewSource.viewMode == DocumentGridViewMode.SUPPRESS_NAME
                        viewSource.replaceHideAuthor(event.hideAuthor)

                        headerFragment?.updateMaskToggleUi(viewSource)

                        // When names were hidden and the event shows authors again, the grid
                        // leaves SUPPRESS_NAME. For example, SUPPRESS_NAME with hideAuthor=false
                        // becomes ORDER_BY_TIMESTAMP_ASCENDING, while hideAuthor=true leaves the
                        // mode as it was.
                        if (wasSuppressed && !event.hideAuthor) {
                            viewSource.viewMode = DocumentGridViewMode.ORDER_BY_TIMESTAMP_ASCENDING
                            headerFragment?.updateSortOrderUi(viewSource)
                        }
                    }

                    if (event.revealAnswer != null) {
                        viewSource.replaceRevealAnswer(event.revealAnswer)
                        headerFragment?.updateRevealToggleUi(viewSource)
                        headerFragment?.updateReadyCompareButton(viewSource)
                    }

                    if (event.expiry != null) {
                        viewSource.replaceExpiryDate(event.expiry)
                        // updateTime runs before the isOpened check so the check sees the new
                        // expiry.
                        viewSource.updateTime()

                        // An open submission keeps the countdown going, which is a no-op if it
                        // already runs. A closed one cancels any pending tick.
                        if (viewSource.headlineAndClock.headline.isOpened) {
                            runCountDownTimer()
                        } else {
                            stopCountDownTimer()
                        }

                        headerFragment?.updateExpiryUi(viewSource)
                    }

                    // Check marks are re-fixed for the current user after the update, and the
                    // ready-comparing header is refreshed. This is skipped when nobody is signed
                    // in.
                    getDrateNixApp(this)?.userSession?.signedInUser?.user?.toTag()?.let { user ->
                        viewSource.fixChecked(user)
                        onCheckedItemsChanged()
                    }

                    // This comes last so one redraw reflects all the replacements above.
                    viewSource.handleItemsChanged()
                }
            }
        }
    }

    private fun ensureStopScreenSharing() {
        // Kept as its own step so every header entry point ends sharing the same way.
        getHostFragment()?.stopScreenSharing()
    }

    /**
     * Going back to the plain header means no comparison is on screen, so system bars come back
     * and screen sharing is stopped.
     */
    override fun onSubmissionHeaderStarted() {
        getHostFragment()?.viewSource?.let { viewSource ->
            getHeaderFragment()?.updateUi(viewSource)
        }

        getDrateNixActivity(this)?.showSystemBars()
        ensureStopScreenSharing()
    }

    override fun onSubmissionHeaderBackButtonClicked() {
        // Like the other click handlers, this needs a resumed fragment and ClickBacklash.accept()
        // to return true before it acts.
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                getBackStackManager(this)?.popBackStack()
            }
        }
    }

    override fun onSubmissionHeaderMessageButtonClicked() {
        // Only teachers can open the message editor. Students' clicks are ignored.
        if (isResumed && isTeacher && ClickBacklash.accept()) {
            handleException(this) {
                getHostFragment()?.viewSource?.headlineAndClock?.let { headlineAndClock ->
                    EditSubmissionMessageDialogFragment.newInstance(
                            headlineAndClock.headline.courseId,
                            headlineAndClock.headline.number,
                            headlineAndClock.headline.message)
                            .show(childFragmentManager, null)
                }
            }
        }
    }

    /**
     * Called with the edited text. Only the local source and header are updated here.
     */
    override fun onEditSubmissionMessageSubmitted(message: String) {
        getHostFragment()?.viewSource?.let { viewSource ->
            viewSource.replaceMessage(message)
            getHeaderFragment()?.updateMessageUi(viewSource)
        }
    }

    override fun onSubmissionHeaderExpiryButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                // Teachers get the expiry editor. Others only see a popup, and only when an expiry
                // date is set.
                getHostFragment()?.viewSource?.let { viewSource ->
                    if (isTeacher) {
                        val headlineAndClock = viewSource.headlineAndClock
                        EditSubmissionExpiryDateDialogFragment.newInstance(
                                headlineAndClock.serverClock,
                                headlineAndClock.headline.courseId,
                                headlineAndClock.headline.number,
                                headlineAndClock.headline.expiryDate)
                                .show(childFragmentManager, null)
                    } else {
                        viewSource.headlineAndClock.headline.expiryDate?.let { expiryDate ->
                            getHeaderFragment()?.showExpiryDatePopup(expiryDate)
                        }
                    }
                }
            }
        }
    }

    /**
     * This is the second step of the expiry edit: the chosen date goes to
     * UpdateSubmissionExpiryDateDialogFragment, which reports back through
     * onUpdateSubmissionExpiryDateSucceeded.
     */
    override fun onEditSubmissionExpiryDateChanged(expiryDate: Date) {
        handleException(this) {
            getHostFragment()?.viewSource?.headlineAndClock?.let { headlineAndClock ->
                UpdateSubmissionExpiryDateDialogFragment.newInstance(
                        headlineAndClock.headline.courseId,
                        headlineAndClock.headline.number,
                        expiryDate)
                        .show(childFragmentManager, null)
            }
        }
    }

    /**
     * Applies the new expiry in the same order as a bus update: replace, recompute time, start or
     * stop the timer, then refresh the UI.
     */
    override fun onUpdateSubmissionExpiryDateSucceeded(expiryDate: Date) {
        getHostFragment()?.viewSource?.let { viewSource ->
            viewSource.replaceExpiryDate(expiryDate)
            viewSource.updateTime()

            if (viewSource.headlineAndClock.headline.isOpened) {
                runCountDownTimer()
            } else {
                stopCountDownTimer()
            }

            getHeaderFragment()?.updateExpiryUi(viewSource)
            viewSource.handleItemsChanged()
        }
    }

    /**
     * This only flips the local hideAnswer flag and redraws. Nothing is sent through the session.
     */
    override fun onSubmissionHeaderMaskToggleButtonClicked() {
        if (isResumed) {
            handleException(this) {
                val hostFragment = getHostFragment()
                hostFragment?.viewSource?.let { viewSource ->
                    viewSource.hideAnswer = !viewSource.hideAnswer
                    getHeaderFragment()?.updateMaskToggleUi(viewSource)
                    viewSource.handleItemsChanged()
                }
            }
        }
    }

    /**
     * Applies a sort or masking mode chosen in the header. When a teacher leaves SUPPRESS_NAME,
     * the change waits for a confirmation dialog.
     */
    override fun onSubmissionHeaderSortOrderItemSelected(viewMode: DocumentGridViewMode) {
        if (!isResumed) {
            return
        }

        val hostFragment = getHostFragment()
        hostFragment?.viewSource?.let { viewSource ->
            val userSession = getDrateNixApp(this)?.userSession
            // This reads the role again at the time of the click rather than using the cached
            // isTeacher field.
            val isTeacher = userSession?.signedInUser?.user?.isTeacher ?: false
            val wasSuppressed = viewSource.viewMode == DocumentGridViewMode.SUPPRESS_NAME
            val isSuppressed = viewMode == DocumentGridViewMode.SUPPRESS_NAME

            if (wasSuppressed && !isSuppressed && isTeacher) {
                if (isResumed) {
                    // If the show-author dialog is already open, no second one is shown.
                    if (childFragmentManager.findFragmentByTag(CONFIRM_DIALOG_TAG_SHOW_AUTHOR) != null) {
                        return
                    }

                    val arguments = Bundle()
                    // The target mode is stored by ordinal and read back with values()[ordinal],
                    // so both sides depend on the same enum order.
                    arguments.putInt(NEXT_VIEW_MODE_TAG, viewMode.ordinal)

                    ConfirmDialogFragment.newInstance(
                            CONFIRM_DIALOG_CODE_SHOW_AUTHOR,
                            getString(R.string.submission_confirm_show_author),
                            null,
                            arguments)
                            .show(childFragmentManager, CONFIRM_DIALOG_TAG_SHOW_AUTHOR)
                }

                // The mode is left unchanged until the user confirms. If the user cancels,
                // onConfirmDialogCanceled resets the header's sort UI.
                return
            }

            viewSource.viewMode = viewMode

            // A teacher's masking change is saved through the session. For example, going from
            // ORDER_BY_TIMESTAMP_ASCENDING to SUPPRESS_NAME sends isSuppressed=true with no
            // dialog. A student's choice only changes the local view.
            if (wasSuppressed != isSuppressed && isTeacher) {
                getDrateNixApp(this)?.userSession?.updateHideAuthorInSubmission(
                        viewSource.headlineAndClock.headline.courseId,
                        viewSource.headlineAndClock.headline.number,
                        isSuppressed)
            }

            viewSource.handleItemsChanged()
        }
    }

    override fun onSubmissionHeaderRevealToggleButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                val headline = getHostFragment()?.viewSource?.
                        headlineAndClock?.
                        headline
                        ?: return@handleException

                // Turning reveal on needs a confirmation first, and YES is sent from
                // onConfirmDialogConfirmed. Turning it off sends NO at once.
                if (headline.revealAnswer == RevealAnswer.NO) {
                    ConfirmDialogFragment.newInstance(
                            CONFIRM_DIALOG_CODE_REVEAL_ANSWER,
                            getString(R.string.submission_confirm_reveal_answer))
                            .show(childFragmentManager, null)
                } else {
                    UpdateSubmissionRevealAnswerDialogFragment.newInstance(
                            headline.courseId,
                            headline.number,
                            RevealAnswer.NO)
                            .show(childFragmentManager, null)
                }
            }
        }
    }

    override fun onSubmissionHeaderCollectiveSendBackButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            // The dialog gets only the number of items in annotatingItems. The items themselves
            // are read again once the send-back is confirmed.
            getHostFragment()?.viewSource?.annotatingItems?.let { viewItems ->
                ConfirmCollectiveSendBackDialogFragment.newInstance(viewItems.size)
                        .show(childFragmentManager, null)
            }
        }
    }

    override fun onSubmissionHeaderReadyCompareButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                getHostFragment()?.viewSource?.let { viewSource ->
                    viewSource.readyComparing()
                    onCheckedItemsChanged()
                    // The tag from nextBackStack names this entry, so a later popBackStack through
                    // the back stack manager returns to the plain header.
                    val tag = getBackStackManager(this)?.nextBackStack()
                    childFragmentManager
                            .beginTransaction()
                            .replace(R.id.submission_header_host, SubmissionReadyComparingHeaderFragment())
                            .addToBackStack(tag)
                            .commit()
                }
            }
        }
    }

    override fun onSubmissionHeaderShareScreenButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                val user = getDrateNixApp(this)?.userSession?.signedInUser?.user?.toTag()
                        ?: return@handleException
                getHostFragment()?.let { hostFragment ->
                    hostFragment.viewSource?.let { viewSource ->
                        viewSource.checkAll(user)
                        if (viewSource.checkedCount > 0) {
                            viewSource.startComparing()
                            val tag = getBackStackManager(this)?.nextBackStack()
                            childFragmentManager
                                    .beginTransaction()
                                    .replace(R.id.submission_header_host, SubmissionCompareToolFragment())
                                    .addToBackStack(tag)
                                    .commit()
                            // commit only schedules the swap. The compare tool's start callback,
                            // onSubmissionCompareToolStarted, calls initScreenSharing and
                            // therefore finds sharing already on.
                            hostFragment.startScreenSharing()
                        }
                    }
                }
            }
        }
    }

    override fun onConfirmDialogConfirmed(code: Int?, transit: Bundle?) {
        // Confirmation results are routed by the code given when each dialog was created.
        if (code == CONFIRM_DIALOG_CODE_REVEAL_ANSWER) {
            val headline = getHostFragment()?.viewSource?.
                    headlineAndClock?.
                    headline
                    ?: return
            UpdateSubmissionRevealAnswerDialogFragment.newInstance(
                    headline.courseId,
                    headline.number,
                    RevealAnswer.YES)
                    .show(childFragmentManager, null)
        } else if (code == CONFIRM_DIALOG_CODE_SHOW_AUTHOR) {
            // Decodes the mode stored before the dialog was shown, and applies it the same way the
            // direct path does.
            val viewMode = transit?.getInt(NEXT_VIEW_MODE_TAG)
                    ?.let { DocumentGridViewMode.values()[it] }
                    ?: return
            getHostFragment()?.viewSource?.let { viewSource ->
                val wasSuppressed = viewSource.viewMode == DocumentGridViewMode.SUPPRESS_NAME
                val isSuppressed = viewMode == DocumentGridViewMode.SUPPRESS_NAME
                viewSource.viewMode = viewMode

                if (wasSuppressed != isSuppressed) {
                    getDrateNixApp(this)?.userSession?.updateHideAuthorInSubmission(
                            viewSource.headlineAndClock.headline.courseId,
                            viewSource.headlineAndClock.headline.number,
                            isSuppressed)
                }

                // The header is refreshed because its sort control may still show the old choice.
                getHeaderFragment()?.updateSortOrderUi(viewSource)
                viewSource.handleItemsChanged()
            }
        } else if (code == CONFIRM_DIALOG_CODE_SHOW_ANSWER) {
            // Hands the document on to the parent fragment or, failing that, the activity,
            // whichever implements InteractionListener. The call is deferred through postOnUi.
            val viewItem = transit?.getParcelable<SubmissionDocumentSource>(SHOWING_DOCUMENT_TAG)
                    ?: return
            postOnUi {
                (parentFragment as? InteractionListener
                        ?: activity as? InteractionListener)?.onSubmissionItemClicked(viewItem)
            }
        }
    }

    override fun onConfirmDialogCanceled(code: Int?, transit: Bundle?) {
        // Only the show-author dialog needs an action on cancel: the sort control goes back to the
        // current mode.
        if (code == CONFIRM_DIALOG_CODE_SHOW_AUTHOR) {
            getHostFragment()?.viewSource?.let { viewSource ->
                getHeaderFragment()?.updateSortOrderUi(viewSource)
            }
        }
    }

    /**
     * Used after the server accepts a reveal change. The reveal toggle and the ready-compare
     * button both depend on revealAnswer.
     */
    override fun onUpdateSubmissionRevealAnswerSucceeded(revealAnswer: RevealAnswer) {
        getHostFragment()?.viewSource?.let { viewSource ->
            viewSource.replaceRevealAnswer(revealAnswer)
            getHeaderFragment()?.updateRevealToggleUi(viewSource)
            getHeaderFragment()?.updateReadyCompareButton(viewSource)
            viewSource.handleItemsChanged()
        }
    }

    /**
     * Runs a countdown that reschedules itself every 500 ms. For example, an open submission ticks
     * at 500 ms and 1000 ms, and so on, until the fragment is no longer resumed, the host source
     * is gone or the submission closes.
     */
    private fun runCountDownTimer() {
        if (countDownTimerHandle != null) {
            return
        }

        getHostFragment()?.viewSource?.let { viewSource ->
            if (!viewSource.headlineAndClock.headline.isOpened) {
                return
            }

            countDownTimerHandle = postOnUiWithCancel({
                // The handle is cleared before the tick body so that the nested runCountDownTimer
                // call passes the null check and schedules the next tick.
                countDownTimerHandle = null

                if (isResumed) {
                    getHostFragment()?.viewSource?.let { viewSource ->
                        viewSource.updateTime()
                        getHeaderFragment()?.updateExpiryUi(viewSource)
                        viewSource.handleItemsChanged()
                        runCountDownTimer()
                    }
                }
            }, 500)
        }
    }

    /**
     * Cancels the pending tick, if any, so a later runCountDownTimer can start a fresh chain.
     */
    private fun stopCountDownTimer() {
        countDownTimerHandle?.cancel()
        countDownTimerHandle = null
    }

    /**
     * Syncs the ready-comparing header with the checks. With no checks it sends (false, false);
     * otherwise it sends (true, whether all are checked for the user). Nothing happens when
     * another fragment fills the header slot.
     */
    internal fun onCheckedItemsChanged() {
        val user = getDrateNixApp(this)?.userSession?.signedInUser?.user?.toTag() ?: return
        getHostFragment()?.viewSource?.let { viewSource ->
            if (viewSource.checkedCount <= 0) {
                getReadyComparingFragment()?.updateUi(false, false)
            } else {
                val isAllChecked = viewSource.isAllChecked(user)
                getReadyComparingFragment()?.updateUi(true, isAllChecked)
            }
        }
    }

    /**
     * Entering the ready-comparing header refreshes its buttons, brings back system bars and stops
     * any screen sharing.
     */
    override fun onSubmissionComparingHeaderStarted() {
        onCheckedItemsChanged()
        getDrateNixActivity(this)?.showSystemBars()
        ensureStopScreenSharing()
    }

    override fun onSubmissionComparingHeaderStopped() {
    }

    override fun onSubmissionComparingHeaderToggleSelection() {
        val user = getDrateNixApp(this)?.userSession?.signedInUser?.user?.toTag() ?: return
        getHostFragment()?.viewSource?.let { viewSource -> viewSource.toggleChecked(user) }
        // invalidate makes the grid redraw so the toggled check marks show.
        gridView?.invalidate()
        onCheckedItemsChanged()
    }

    override fun onSubmissionComparingHeaderStartCompareButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                // The source enters comparing before the compare tool is pushed, so the tool
                // starts with the grid already comparing.
                getHostFragment()?.viewSource?.startComparing()
                val tag = getBackStackManager(this)?.nextBackStack()
                childFragmentManager
                        .beginTransaction()
                        .replace(R.id.submission_header_host, SubmissionCompareToolFragment())
                        .addToBackStack(tag)
                        .commit()
            }
        }
    }

    override fun onSubmissionComparingHeaderCancelButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                // The source goes back one state and the header back stack is popped in the same
                // step, so the two stay in step.
                getHostFragment()?.viewSource?.goBack()
                getBackStackManager(this)?.popBackStack()
            }
        }
    }

    /**
     * The compare tool runs full screen. If sharing is on, initScreenSharing pushes the grid, and
     * the sync count display is refreshed either way.
     */
    override fun onSubmissionCompareToolStarted() {
        getDrateNixActivity(this)?.makeFullscreen()

        initScreenSharing()
        onScreenDistributionStatusChanged()
    }

    override fun onSubmissionCompareToolExitButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                getHostFragment()?.viewSource?.goBack()
                getBackStackManager(this)?.popBackStack()
            }
        }
    }

    override fun onSubmissionCompareToolLaserPointerButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                getHostFragment()?.viewSource?.startPointing()
                val tag = getBackStackManager(this)?.nextBackStack()
                childFragmentManager
                        .beginTransaction()
                        .replace(R.id.submission_header_host, LaserPointerToolFragment())
                        .addToBackStack(tag)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit()
            }
        }
    }

    override fun onSubmissionCompareToolEditButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                getHostFragment()?.viewSource?.editComparing()
                val tag = getBackStackManager(this)?.nextBackStack()
                childFragmentManager
                        .beginTransaction()
                        .replace(
                                R.id.submission_header_host,
                                SubmissionCompareEditToolFragment())
                        .addToBackStack(tag)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit()
            }
        }
    }

    /**
     * Starts a comparison on the host's distributor and pushes the current grid, but only while
     * the host is sharing. If the grid is not laid out yet, the onGridLayoutChanged callback sends
     * the data later.
     */
    private fun initScreenSharing() {
        getHostFragment()?.let { hostFragment ->
            if (!hostFragment.isScreenSharing) {
                return
            }

            hostFragment.screenDistributor?.startComparison()

            gridView?.let { grid ->
                grid.source?.let { source ->
                    if (source.viewState < DocumentGridViewState.IN_COMPARING) {
                        // This leaves only the inner let, so the grid data is not sent when
                        // comparing hasn't started.
                        return@let
                    }
                    if (grid.isGridLaidOut) {
                        hostFragment.screenDistributor?.editComparison()?.let { editor ->
                            editor.setScreenSize(grid.clientWidth.toFloat(), grid.clientHeight.toFloat())
                            val gridState = grid.gridState
                            editor.setComparisonData(gridState.size.columnCount,
                                    gridState.size.rowCount, gridState.height,
                                    gridState.scrollOffset)
                            editor.setItems(source.selectionOrderedItems.mapIndexedNotNull { i, item ->
                                item?.document?.let { doc ->
                                    ComparisonDocumentTag(
                                            doc.id,
                                            item.pageIndex,
                                            doc.author.id,
                                            i)
                                }
                            })
                            editor.apply()
                            // Called after apply so the compare tool's sync count reflects the
                            // data just sent.
                            onScreenDistributionStatusChanged()
                        }
                    }
                }
            }
        }
    }

    override fun onSubmissionCompareToolScreenSharingButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            getHostFragment()?.let { hostFragment ->
                if (hostFragment.isScreenSharing) {
                    hostFragment.stopScreenSharing()
                } else {
                    hostFragment.startScreenSharing()
                    initScreenSharing()
                }
            }
        }
    }

    override fun onSubmissionCompareEditToolStarted() {
        getDrateNixActivity(this)?.makeFullscreen()
    }

    override fun onSubmissionCompareEditToolDoneButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                getHostFragment()?.viewSource?.goBack()
                getBackStackManager(this)?.popBackStack()
            }
        }
    }

    override fun onLaserPointerToolStarted() {
        // The pointer is switched on before tracking, and quick scaling is turned off so pointer
        // gestures don't zoom the grid. onLaserPointerToolStopped undoes these steps in reverse
        // order.
        getDrateNixActivity(this)?.setPointerPlaying(true)
        getDrateNixActivity(this)?.setPointerTrackingEnabled(true)
        gridView?.disableQuickScale(true)
        getDrateNixActivity(this)?.makeFullscreen()
    }

    override fun onLaserPointerToolStopped() {
        getDrateNixActivity(this)?.setPointerTrackingEnabled(false)
        getDrateNixActivity(this)?.setPointerPlaying(false)
        gridView?.disableQuickScale(false)
    }

    override fun onLaserPointerToolDoneButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException(this) {
                getHostFragment()?.viewSource?.goBack()
                getBackStackManager(this)?.popBackStack()
            }
        }
    }

    /**
     * Shows the screen-sharing state on the compare tool. The sync count appears only while
     * sharing with at least one receiver; for example, 2 readied of 5 receivers shows 2 and 5, and
     * 0 receivers hides it.
     */
    fun onScreenDistributionStatusChanged() {
        getHostFragment()?.let { hostFragment ->
            val toolFragment = getCompareToolFragment()
            toolFragment?.setScreenSharing(hostFragment.isScreenSharing)

            if (!hostFragment.isScreenSharing) {
                toolFragment?.hideScreenSharingSyncCount()
            } else {
                val status = hostFragment.screenDistributor?.status
                if (status != null && status.receiverCount > 0) {
                    toolFragment?.showScreenSharingSyncCount(status.readiedCount, status.receiverCount)
                } else {
                    toolFragment?.hideScreenSharingSyncCount()
                }
            }
        }
    }

    /**
     * Both send-back helpers pass the current annotatingItems to their dialog and do nothing when
     * that list is null.
     */
    private fun collectiveStandardSendBack() {
        getHostFragment()?.viewSource?.annotatingItems?.let { viewItems ->
            CollectiveStandardSendBackDialogFragment.newInstance(viewItems)
                    .show(childFragmentManager, null)
        }
    }
    private fun collectiveQuickSendBack() {
        getHostFragment()?.viewSource?.annotatingItems?.let { viewItems ->
            CollectiveQuickSendBackDialogFragment.newInstance(viewItems)
                    .show(childFragmentManager, null)
        }
    }
    /**
     * Picks a send-back path. An apiVersion below 12 always uses the standard way. Otherwise a
     * saved choice decides between quick and standard, and with no saved choice the user is asked
     * through ConfirmStudentsAppVersionDialogFragment.
     */
    override fun onCollectiveSendBackConfirmed(targetCount: Int) {
        if (!isResumed) {
            return
        }
        val versionCode = getDrateNixApp(this)?.userSession?.signedInUser?.apiVersion ?: return
        if (versionCode < 12) {
            collectiveStandardSendBack()
            return
        }
        val preferences = getDrateNixApp(this)?.preferences ?: return
        if (preferences.isSendBackWaySelected) {
            if (preferences.isQuickSendBackEnable) {
                collectiveQuickSendBack()
                return
            }
            collectiveStandardSendBack()
        } else {
            handleException(this) {
                ConfirmStudentsAppVersionDialogFragment()
                        .show(childFragmentManager, null)
            }
        }
    }

    /**
     * Saves the standard choice so later send-backs skip the question, then asks for a final OK
     * that leads to collectiveStandardSendBack.
     */
    override fun onStandardSendBackSelected() {
        if (!isResumed) {
            return
        }
        val preferences = getDrateNixApp(this)?.preferences
        preferences?.disableQuickSendBack()
        preferences?.saveSendBackWaySelectedFlag(true)
        ConfirmStandardSendBackDialogFragment().show(childFragmentManager, null)
    }

    /**
     * Saves the quick choice in the same way, then asks for a final OK that leads to
     * collectiveQuickSendBack.
     */
    override fun onQuickSendBackSelected() {
        if (!isResumed) {
            return
        }
        val preferences = getDrateNixApp(this)?.preferences
        preferences?.enableQuickSendBack()
        preferences?.saveSendBackWaySelectedFlag(true)
        ConfirmQuickSendBackDialogFragment().show(childFragmentManager, null)
    }

    override fun onConfirmStandardSendBackDialogOkButtonClicked() {
        if (!isResumed) {
            return
        }
        collectiveStandardSendBack()
    }

    override fun onConfirmQuickSendBackDialogOkButtonClicked() {
        if (!isResumed) {
            return
        }
        collectiveQuickSendBack()
    }

    /**
     * Reloads the submission details so the grid reflects the documents that were sent back.
     */
    override fun onCollectiveSendBackSucceeded() {
        if (!isResumed) {
            return
        }
        getHostFragment()?.viewSource?.let { viewSource ->
            listDocumentViewModel?.reloadSubmissionDetails(
                    viewSource.headlineAndClock.headline.courseId,
                    viewSource.headlineAndClock.headline.number)
        }
    }

    /**
     * The failure is posted to the bus as an ExceptionEvent instead of being shown here.
     */
    override fun onCollectiveSendBackFailed(e: Exception) {
        if (!isResumed) {
            return
        }
        getDrateNixApp(this)?.busPost(ExceptionEvent(e))
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Keep this fragment visible while it is removed without an explicit animation
        if (transit == FragmentTransaction.TRANSIT_NONE
                && !enter
                && nextAnim == 0) {
            return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    /**
     * Implemented by the parent fragment or the activity. The parent is tried first when a
     * document should be opened.
     */
    interface InteractionListener {
        fun onSubmissionItemClicked(documentSource: SubmissionDocumentSource)
    }

    companion object {
        /**
         * These codes tell apart which ConfirmDialogFragment answered in onConfirmDialogConfirmed
         * and onConfirmDialogCanceled.
         */
        private const val CONFIRM_DIALOG_CODE_REVEAL_ANSWER = 1
        private const val CONFIRM_DIALOG_CODE_SHOW_AUTHOR = 2
        private const val CONFIRM_DIALOG_CODE_SHOW_ANSWER = 3

        /**
         * Used as the fragment tag of the show-author dialog, so an open one can be found and not
         * shown twice.
         */
        private val CONFIRM_DIALOG_TAG_SHOW_AUTHOR = createTag(
                SubmissionFragment.Companion, "confirm_show_author_dialog")

        /**
         * Bundle key that carries the pending mode's ordinal through the confirmation dialog.
         */
        private val NEXT_VIEW_MODE_TAG = createTag(
                SubmissionFragment.Companion, "next_view_mode")

        /**
         * Bundle key for the document passed through a show-answer confirmation. It is internal so
         * other classes in the module can put it in the dialog's bundle.
         */
        internal val SHOWING_DOCUMENT_TAG = createTag(
                SubmissionFragment.Companion, "showing_document")
    }
}
