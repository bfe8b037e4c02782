/*
 * Shows a dialog where the user picks the submission that dropped clips should go to. It lists
 * submissions from SubmissionListViewModel in a RecyclerView with pull-to-refresh and
 * scroll-driven paging. Tapping an item opens a child ConfirmDialogFragment, whose confirmation
 * comes back through onConfirmDialogConfirmed with the submission number. The result goes to the
 * parent fragment if it implements OnQuerySubmitToResultListener, otherwise to the activity.
 * Loader state drives the refresh spinner, bus events for the current course trigger reloads, and
 * bus registration and the adapter's countdown timer follow onStart and onStop.
 */
package tv.dratenix.loilonote.submission

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.squareup.otto.Subscribe

import kotlin.math.min

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.desktop.DesktopView
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SubmissionChangedEvent
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.getViewSize
import tv.dratenix.loilonote.view_models.LoaderState
import tv.dratenix.loilonote.view_models.SubmissionListViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

class QuerySubmitToDialogFragment :
        AppCompatDialogFragment(),
        ConfirmDialogFragment.OnConfirmedListener {

    companion object {
        private val CLIPS_TAG = createTag(QuerySubmitToDialogFragment, "clips")
        private val SUBMISSION_NUMBER_TAG = createTag(QuerySubmitToDialogFragment, "submission_number")

        /**
         * These request codes tell the two confirmation dialogs apart; onConfirmDialogConfirmed
         * handles both the same way.
         */
        private const val CODE_CONFIRM_SUBMIT = 1
        private const val CODE_CONFIRM_RE_SUBMIT = 2

        /**
         * The clips go into the arguments so they survive fragment recreation, and the bundle uses
         * DroppedClips' class loader so the parcelable can be read back.
         */
        fun newInstance(clips: DesktopView.DroppedClips): QuerySubmitToDialogFragment {
            return QuerySubmitToDialogFragment().apply {
                arguments = Bundle(DesktopView.DroppedClips::class.java.classLoader).apply {
                    putParcelable(CLIPS_TAG, clips)
                }
            }
        }
    }

    private var viewModel: SubmissionListViewModel? = null
    private var adapter: SubmissionListItemAdapter? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var itemDecoration: SubmissionListItemDecoration? = null
    /**
     * Built once with the fragment, so the same instance can be added in onCreateView and removed
     * in onDestroyView.
     */
    private val scrollListener = SubmissionListScrollListener().also {
        // Elvis binds tighter than ==, so a null view model or null state counts as Idle, not
        // running; more data loads only while resumed and no load is running.
        it.onLoadMore = {
            val isRunning = viewModel?.run { loaderState.value } ?: LoaderState.Idle == LoaderState.Running

            if (isResumed && !isRunning) {
                loadMoreData()
            }
        }
    }
    private var layoutManager: LinearLayoutManager? = null

    private var clips: DesktopView.DroppedClips? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog)

        // Scoped to this fragment, so the list survives configuration changes; it must be set
        // before onCreateView, which throws without it.
        viewModel = ViewModelProviders.of(this).get(SubmissionListViewModel::class.java)

        clips = arguments?.getParcelable<DesktopView.DroppedClips>(CLIPS_TAG)

        // Created once per fragment and attached to each new RecyclerView, then detached again in
        // onDestroyView.
        context?.also { context ->
            itemDecoration = SubmissionListItemDecoration(context)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_query_submit_to, container, false)

        swipeRefreshLayout = view.findViewById<View>(R.id.query_submit_to_swipe_refresh_layout) as? SwipeRefreshLayout

        layoutManager = LinearLayoutManager(context)

        recyclerView = (view.findViewById<View>(R.id.query_submit_to_recycler_view) as? RecyclerView)?.apply {
            layoutManager = this@QuerySubmitToDialogFragment.layoutManager
            itemDecoration?.also { addItemDecoration(it) }
            addOnScrollListener(scrollListener)
        }

        context?.also { context ->
            SubmissionListItemAdapter(
                    context,
                    this,
                    viewModel ?: throw IllegalArgumentException("Required value was null."),
                    false,
                    false
            ).also { adapter ->

                adapter.onSubmissionClicked = {
                    val transit = Bundle().apply {
                        // The number travels in the transit bundle, and ConfirmDialogFragment
                        // hands that bundle back on confirmation.
                        putLong(SUBMISSION_NUMBER_TAG, it.headline.number)
                    }

                    if (it.headline.submitted) {
                        // Already-submitted headlines get the re-submit title and code; others get
                        // the first-submit ones, and both show the headline's message.
                        val title = getString(R.string.confirm_re_submit_card)
                        ConfirmDialogFragment.newInstance(CODE_CONFIRM_RE_SUBMIT, title, it.headline.message, transit)
                                .show(childFragmentManager, null)
                    } else {
                        val title = getString(R.string.confirm_submit_card)
                        ConfirmDialogFragment.newInstance(CODE_CONFIRM_SUBMIT, title, it.headline.message, transit)
                                .show(childFragmentManager, null)
                    }
                }

                // Passing (null, null) reloads from the top of the list rather than continuing a
                // page.
                adapter.onRefresh = {
                    if (isResumed) {
                        viewModel?.reloadListSubmissions(null, null)
                    }
                }

                adapter.loadMoreData = {
                    loadMoreData()
                }

                this.adapter = adapter

                recyclerView?.adapter = adapter
            }
        }

        // Pull-to-refresh clears the loaded items before reloading, unlike the adapter's
        // onRefresh, which reloads without clearing.
        swipeRefreshLayout?.setOnRefreshListener {
            viewModel?.source?.clearItems()
            viewModel?.reloadListSubmissions(null, null)
        }

        // ClickBacklash.accept() filters repeated taps; dismissing does not call onCancel, so the
        // cancellation is reported to the listener here.
        view.findViewById<View>(R.id.query_submit_to_canel_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                dismissAllowingStateLoss()
                clips?.also { clips ->
                    ((parentFragment as? OnQuerySubmitToResultListener)
                            ?: activity as? OnQuerySubmitToResultListener)?.onQuerySubmitToCanceled(clips)
                }
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observer posts to the UI thread and checks isResumed when the post runs, so states
        // that arrive while paused are dropped.
        viewModel?.loaderState?.observe(this, Observer {
            if (it != null) {
                postOnUi {
                    if (isResumed) {
                        applyLoaderStateToUI(it)
                    }
                }
            }
        })

        // A touch outside the dialog does not close it, but back still cancels, which reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)

        context?.also { context ->
            context.getViewSize()?.also { viewSize ->
                val maxWidth = resources.getDimensionPixelSize(R.dimen.dialog_max_width)
                // For example, a 1080 px wide view with a 600 px limit gives 600; a 480 px view
                // gives 480.
                val width = min(viewSize.x, maxWidth)

                dialog.window?.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT)

                // The first load starts only when getViewSize returns a size.
                viewModel?.loadListSubmissions(null, null)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // While registered, onSubmissionChangedEvent receives bus events, so they arrive only
        // between onStart and onStop.
        getDrateNixApp(this)?.busRegister(this)

        adapter?.runCountDownTimer()
    }

    override fun onStop() {
        getDrateNixApp(this)?.busUnregister(this)

        adapter?.stopCountDownTimer()

        super.onStop()
    }

    /**
     * The fragment can outlive its view, so view references and listeners are released here, and
     * the layout manager is kept from holding the old RecyclerView.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        itemDecoration?.also { recyclerView?.removeItemDecoration(it) }
        recyclerView?.removeOnScrollListener(scrollListener)
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        layoutManager = null
        swipeRefreshLayout = null
    }

    @Subscribe
    fun onSubmissionChangedEvent(e: SubmissionChangedEvent) {
        // NONE events return before any thread switch.
        if (e.action == SubmissionChangedEvent.Action.NONE) {
            return
        }

        runOnUi {
            if (isResumed) {
                // A reload happens only when the event's course matches the session's current
                // course channel.
                getDrateNixApp(this)?.userSession?.courseChannel?.also { courseChannel ->
                    if (courseChannel.courseId == e.courseId) {
                        when (e.action) {
                            SubmissionChangedEvent.Action.NEW,
                            SubmissionChangedEvent.Action.UPDATE,
                            SubmissionChangedEvent.Action.DELETE ->
                                viewModel?.reloadListSubmissions(null, null)
                            else -> Unit
                        }
                    }
                }
            }
        }
    }

    private fun applyLoaderStateToUI(loadState: LoaderState) {
        when (loadState) {
            is LoaderState.Idle -> {
                swipeRefreshLayout?.isRefreshing = false
            }

            is LoaderState.Running -> {
                swipeRefreshLayout?.isRefreshing = true
            }

            is LoaderState.Failure -> {
                swipeRefreshLayout?.isRefreshing = false

                // The failure goes onto the app bus as an ExceptionEvent, so it is shown by
                // whatever handles that event.
                getDrateNixApp(this)?.busPost(ExceptionEvent(loadState.error))
            }
        }
    }

    /**
     * Pages are fetched only while the adapter has not reached the oldest item.
     */
    private fun loadMoreData() {
        adapter?.also { adapter ->
            if (!adapter.oldest) {
                layoutManager?.also { layoutManager ->
                    if (layoutManager.findLastVisibleItemPosition() + 5 > adapter.itemCount) {
                        LoiLog.d("Load more")

                        // The next page continues after the last loaded submission number, using
                        // the adapter's server clock.
                        viewModel?.reloadListSubmissions(adapter.lastSubmissionNumber, adapter.serverClock)
                    }
                }
            }
        }
    }

    // <editor-fold desc="Implements ConfirmDialogFragment.OnConfirmedListener">
    override fun onConfirmDialogConfirmed(code: Int?, transit: Bundle?) {
        // The dialog is dismissed first, and the result is then reported to the listener.
        dismissAllowingStateLoss()

        transit?.also { transit ->
            val submissionNumber = transit.getLong(SUBMISSION_NUMBER_TAG, 0L).takeIf { it != 0L } ?: return

            clips?.also { clips ->
                ((parentFragment as? OnQuerySubmitToResultListener)
                        ?: activity as? OnQuerySubmitToResultListener)?.onQuerySubmitToSubmitted(clips, submissionNumber)
            }
        }
    }
    // </editor-fold>

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)

        // Cancellations report through the same parent-first, then activity, lookup as the cancel
        // button.
        clips?.also { clips ->
            ((parentFragment as? OnQuerySubmitToResultListener)
                    ?: activity as? OnQuerySubmitToResultListener)?.onQuerySubmitToCanceled(clips)
        }
    }

    /**
     * The parent fragment is checked before the hosting activity, and each result is delivered
     * together with the clips held in the arguments.
     */
    interface OnQuerySubmitToResultListener {
        fun onQuerySubmitToCanceled(clips: DesktopView.DroppedClips)

        fun onQuerySubmitToSubmitted(clips: DesktopView.DroppedClips, submissionNumber: Long)
    }
}
