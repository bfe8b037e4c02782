/*
 * Hosts a submission grid and a document frame in one child container, swapping between them and
 * keeping screen-sharing state across lifecycle changes. The grid data lives in a
 * DocumentGridViewSource, which is either restored from saved state or built from the
 * headline-and-clock argument. When a document frame resumes or changes document, that source
 * supplies the previous and next author pages. Screen sharing depends on two saved flags and on a
 * distributor obtained from the user session, which is built only while sharing is on, dropped on
 * stop and rebuilt on start. Bus thumbnail events reach the view source on the UI thread, and
 * frame button clicks are passed to a parent fragment or activity listener.
 */
package tv.dratenix.loilonote.submission

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.otto.Subscribe

import java.util.ArrayList

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.backStackManager
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.document.SubmissionDocumentFrameFragment
import tv.dratenix.loilonote.model.DocumentAnnotationThumbnailUpdatedEvent
import tv.dratenix.loilonote.model.DocumentThumbnailUpdatedEvent
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.session.ScreenSharingEvent
import tv.dratenix.loilonote.session.SubmissionScreenDistributor
import tv.dratenix.loilonote.ui.TrajectoryPointerEvent
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.promise.kotlin.runOnUi

/**
 * Implements both child listener interfaces so the grid and the document frame can report clicks,
 * resumes and document changes back to this host.
 */
class SubmissionHostFragment : Fragment()
                             , SubmissionFragment.InteractionListener
                             , SubmissionDocumentFrameFragment.InteractionListener {

    companion object {
        /**
         * Only the headline key goes into the arguments; the other three keys are written in
         * onSaveInstanceState and read back in onCreate.
         */
        private val TAG_SUBMISSION_HEADLINE_AND_CLOCK = createTag("submission_headline_and_clock")
        private val TAG_VIEW_SOURCE = createTag("view_source")
        private val TAG_IS_SCREEN_SHARING = createTag("is_screen_sharing")
        private val TAG_IS_DIRECT_AUTHOR_PRESENTATION = createTag("is_direct_author_presentation")

        /**
         * The headline-and-clock is stored in the arguments, which Android keeps across
         * recreation, so onCreate can build a view source when no saved one exists.
         */
        fun newInstance(headlineAndClock: SubmissionHeadlineAndClock): SubmissionHostFragment {
            val fragment = SubmissionHostFragment()

            val arguments = Bundle()

            arguments.putParcelable(TAG_SUBMISSION_HEADLINE_AND_CLOCK, headlineAndClock)

            fragment.arguments = arguments

            return fragment
        }
    }

    // The public setter has no side effects; startScreenSharing and stopScreenSharing change this
    // together with the sharing flag.
    private var _isDirectAuthorPresentation = false
    var isDirectAuthorPresentation: Boolean
        get() = this._isDirectAuthorPresentation
        set(value) {
            this._isDirectAuthorPresentation = value
        }

    // Kept across stop and start, unlike the distributor, so that a restart can rebuild the
    // distributor.
    private var _isScreenSharing = false
    val isScreenSharing: Boolean
        get() = this._isScreenSharing

    // True between onStart and onStop; status and sharing-event reports are dropped while false,
    // so stopped child fragments are not touched.
    private var _isStarted = false

    private var _screenDistributor: SubmissionScreenDistributor? = null
    internal val screenDistributor: SubmissionScreenDistributor?
        get() = this._screenDistributor

    // When neither saved state nor arguments supply a source this stays null, and
    // initScreenDistributor and the neighbour lookup return early.
    var viewSource: DocumentGridViewSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without saved state both flags keep their false defaults.
        if (savedInstanceState != null) {
            this._isScreenSharing = savedInstanceState.getBoolean(TAG_IS_SCREEN_SHARING)
        }

        if (savedInstanceState != null) {
            this._isDirectAuthorPresentation = savedInstanceState.getBoolean(TAG_IS_DIRECT_AUTHOR_PRESENTATION)
        }

        // A restored view source is kept; the arguments only seed a fresh one when nothing was
        // saved.
        this.viewSource = savedInstanceState?.getParcelable(TAG_VIEW_SOURCE)

        if (this.viewSource == null) {
            val headlineAndClock = this.arguments?.getParcelable<SubmissionHeadlineAndClock>(TAG_SUBMISSION_HEADLINE_AND_CLOCK)
            if (headlineAndClock != null) {
                this.viewSource = DocumentGridViewSource(headlineAndClock)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(TAG_IS_SCREEN_SHARING, this._isScreenSharing)

        outState.putBoolean(TAG_IS_DIRECT_AUTHOR_PRESENTATION, this._isDirectAuthorPresentation)

        this.viewSource?.let { outState.putParcelable(TAG_VIEW_SOURCE, it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_submission_host, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A grid is added only when the child manager holds no fragments, so a restored child is
        // not covered by a second grid.
        if (this.hasNoChildFragments()) {
            this.childFragmentManager.beginTransaction().add(R.id.submission_host_layout_root, SubmissionFragment()).commit()
        }

        // Returns at once unless sharing was restored as on.
        this.initScreenDistributor()
    }

    override fun onStart() {
        super.onStart()

        this._isStarted = true

        this.drateNixApp?.busRegister(this)

        // onStop nulls the distributor, so a restart rebuilds it here.
        if (this._screenDistributor == null) {
            this.initScreenDistributor()
        }

        // A direct author presentation continues only while the distributor reports fullscreen
        // author presenting. For example, with both flags on and no distributor, stopScreenSharing
        // clears both flags and destroys the session distributor.
        if (this._isScreenSharing && this._isDirectAuthorPresentation) {
            val distributor = this._screenDistributor
            if (distributor == null || !distributor.isFullscreenAuthorPresenting()) {
                this.stopScreenSharing()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        this._isStarted = false

        this.drateNixApp?.busUnregister(this)

        // The distributor is released on every stop but _isScreenSharing is kept. This lets
        // onStart, onActivityCreated or startScreenSharing rebuild it later. The status callback is cleared
        // first so the old distributor can't call back into a stopped fragment.
        this.detachScreenDistributor()
    }

    override fun onSubmissionItemClicked(documentSource: SubmissionDocumentSource) {
        // Clicks are ignored while not resumed, because committing a transaction after state is
        // saved throws.
        if (!this.isResumed) {
            return
        }

        this.handleException {
            // Without a back-stack name the click is dropped.
            val nextBackStack = this.backStackManager?.nextBackStack() ?: return@handleException

            // The frame replaces the grid in the same container; the back-stack entry lets back
            // navigation restore the grid.
            this.childFragmentManager.beginTransaction()
                                     .replace(R.id.submission_host_layout_root, SubmissionDocumentFrameFragment.newInstance(documentSource))
                                     .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                     .addToBackStack(nextBackStack)
                                     .commit()
        }
    }

    // Any missing piece ends the lookup without calling the frame: no view source, author not in
    // the grid, or no frame in the container.
    private fun tryGetPreviousAndNextDocumentSource(currentDocumentSource: SubmissionDocumentSource) {
        val viewSource = this.viewSource ?: return

        val authorUserId = currentDocumentSource.author.id

        val authorPage = viewSource.findItemByUserId(authorUserId) ?: return

        val documentFrameFragment = this.childFragmentManager.findFragmentById(R.id.submission_host_layout_root) as? SubmissionDocumentFrameFragment ?: return

        // Non-teachers on a headline whose answers are not revealed get null neighbours, so the
        // frame has nothing to step to.
        val isTeacher = this.drateNixApp?.userSession?.signedInUser?.user?.isTeacher == true

        if (!isTeacher && viewSource.headlineAndClock.headline.revealAnswer == RevealAnswer.NO) {
            documentFrameFragment.onGetPreviousAndNextDocumentSource(null, null)
            return
        }

        val authorPageIndex = viewSource.findOrderByItem(authorPage)

        val previousAuthorPage = viewSource.getPreviousItem(authorPageIndex)
        val nextAuthorPage = viewSource.getNextItem(authorPageIndex)

        documentFrameFragment.onGetPreviousAndNextDocumentSource(previousAuthorPage, nextAuthorPage)
    }

    override fun onSubmissionDocumentFrameResume(currentDocumentSource: SubmissionDocumentSource) {
        if (this.isResumed) {
            this.tryGetPreviousAndNextDocumentSource(currentDocumentSource)
        }
    }

    override fun onSubmissionDocumentSourceChanged(currentDocumentSource: SubmissionDocumentSource) {
        if (this.isResumed) {
            this.tryGetPreviousAndNextDocumentSource(currentDocumentSource)
        }
    }

    override fun onSubmissionDocumentFrameUseButtonClicked(clips: ArrayList<Clip>) {
        if (this.isResumed) {
            // A parent fragment listener is preferred over the activity; if neither implements
            // InteractionListener the click is dropped.
            val listener = this.parentFragment as? InteractionListener ?: this.activity as? InteractionListener ?: return
            listener.onSubmissionHostDocumentFrameUseButtonClicked(clips)
        }
    }

    override fun onSubmissionDocumentFrameWebButtonClicked(clip: WebClip) {
        if (this.isResumed) {
            val listener = this.parentFragment as? InteractionListener ?: this.activity as? InteractionListener ?: return
            listener.onSubmissionHostDocumentFrameWebButtonClicked(clip)
        }
    }

    @Subscribe
    fun onDocumentThumbnailUpdated(e: DocumentThumbnailUpdatedEvent) {
        // The work runs on the UI thread, and isAdded is checked inside the block because the
        // fragment may detach before it runs.
        runOnUi {
            if (!this.isAdded) {
                return@runOnUi
            }

            val viewSource = this.viewSource ?: return@runOnUi

            val course = viewSource.headlineAndClock.headline
            // Events for other courses are ignored, since the view source holds a single
            // headline's course.
            if (course.courseId != e.courseId) {
                return@runOnUi
            }

            viewSource.notifyDocumentThumbnailUpdated(e.documentId, e.pageIndex)
        }
    }

    @Subscribe
    fun onDocumentAnnotationThumbnailUpdated(e: DocumentAnnotationThumbnailUpdatedEvent) {
        runOnUi {
            if (!this.isAdded) {
                return@runOnUi
            }

            val viewSource = this.viewSource ?: return@runOnUi

            val course = viewSource.headlineAndClock.headline
            if (course.courseId != e.courseId) {
                return@runOnUi
            }

            viewSource.notifyDocumentAnnotationThumbnailUpdated(e.documentId, e.pageIndex)
        }
    }

    @Subscribe
    fun onTrajectoryPointerEvent(event: TrajectoryPointerEvent) {
        // Forwarded only while resumed and only when a distributor exists, which means sharing is
        // on.
        if (!this.isResumed) {
            return
        }

        this.screenDistributor?.onTrajectoryPointerEvent(event)
    }

    // The callback is cleared before the reference is dropped, then false is reported so the child
    // refreshes; during onStop that report is swallowed because _isStarted is already false.
    private fun detachScreenDistributor() {
        this._screenDistributor?.onStatusChanged = null

        this._screenDistributor = null

        this.onDistributionStatusChanged(false)
    }

    // Needs sharing on and a view source, and replaces any existing distributor with one from the
    // session for this course, respecting hideAuthor.
    private fun initScreenDistributor() {
        if (!this._isScreenSharing) {
            return
        }

        val viewSource = this.viewSource ?: return

        this._screenDistributor?.onStatusChanged = null

        this._screenDistributor = null

        val courseId = viewSource.headlineAndClock.headline.courseId
        val hideAuthor = viewSource.headlineAndClock.headline.hideAuthor

        this._screenDistributor = this.drateNixApp?.userSession?.initSubmissionScreenDistributor(courseId, hideAuthor)
        this._screenDistributor?.let { distributor ->
            val data = distributor.getFullscreenData()
            // The grid page is aligned with the distributor's fullscreen page. Example: data with
            // authorId 7, documentId 42 and pageIndex 3 sets that author's page to 3 if the author
            // page holds document 42; a negative index or another document leaves it unchanged.
            if (data != null && data.pageIndex >= 0) {
                val authorPage = viewSource.findItemByUserId(data.authorId)
                if (authorPage != null) {
                    val document = authorPage.document
                    if (document != null && document.id == data.documentId) {
                        authorPage.pageIndex = data.pageIndex
                    }
                }
            }
        }

        this._screenDistributor?.onStatusChanged = { isDirectAuthorPresentation ->
            this.onDistributionStatusChanged(isDirectAuthorPresentation)
        }

        // Initial report of false, since the callback has not fired yet.
        this.onDistributionStatusChanged(false)
    }

    fun startScreenSharing(isDirectAuthorPresentation: Boolean = false) {
        // Repeated calls while sharing do nothing, so the direct flag cannot be changed this way
        // mid-session.
        if (this._isScreenSharing) {
            return
        }

        this._isScreenSharing = true

        this._isDirectAuthorPresentation = isDirectAuthorPresentation

        this.initScreenDistributor()
    }

    fun stopScreenSharing() {
        if (!this._isScreenSharing) {
            return
        }

        this._isScreenSharing = false

        this._isDirectAuthorPresentation = false

        this.detachScreenDistributor()

        // Unlike onStop, which only detaches, this also asks the session to destroy its
        // distributor.
        this.drateNixApp?.userSession?.destroyScreenDistributor()
    }

    private fun onDistributionStatusChanged(isDirectAuthorPresentation: Boolean) {
        if (!this._isStarted) {
            return
        }

        // Only the child in the container is told: the grid gets no flag, the frame gets the
        // direct-presentation flag.
        val containedFragment = this.childFragmentManager.findFragmentById(R.id.submission_host_layout_root)

        (containedFragment as? SubmissionFragment)?.onScreenDistributionStatusChanged()

        (containedFragment as? SubmissionDocumentFrameFragment)?.onScreenDistributionStatusChanged(isDirectAuthorPresentation)
    }

    fun notifyScreenSharingEvent(event: ScreenSharingEvent) {
        if (!this._isStarted) {
            return
        }

        // Dropped when the grid is showing, since only a document frame receives sharing events.
        val containedFragment = this.childFragmentManager.findFragmentById(R.id.submission_host_layout_root)

        (containedFragment as? SubmissionDocumentFrameFragment)?.onScreenSharingEvent(event)
    }

    // Implemented by the parent fragment or activity to receive clip-use and web clicks forwarded
    // from the frame.
    interface InteractionListener {

        fun onSubmissionHostDocumentFrameUseButtonClicked(clips: ArrayList<Clip>)

        fun onSubmissionHostDocumentFrameWebButtonClicked(clip: WebClip)

    }

}
