/*
 * Shows a course's submissions as a paged, swipe-refreshable list and routes row actions (open,
 * create, delete) to dialogs and to a listener in the parent fragment or activity. Loading is
 * delegated to SubmissionListViewModel, whose loaderState drives the refresh spinner and error
 * reporting, and whose source is invalidated before leaving for a submission so the list reloads
 * on return. A header child fragment can be swapped for an edit fragment, which switches the
 * adapter into delete mode. Deletion goes through a confirm dialog, a delete dialog and finally
 * removal from the adapter. Bus events for the current course reload the list or remove a row.
 */
package tv.dratenix.loilonote.submission

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SideMenuInteractionListener
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SubmissionChangedEvent
import tv.dratenix.loilonote.model.SubmissionHeadline
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.view_models.LoaderState
import tv.dratenix.loilonote.view_models.SubmissionListViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

/**
 * Host-facing callbacks are looked up on the parent fragment first and then on the activity; if
 * neither implements the interface, the action is silently dropped.
 */
class SubmissionListFragment :
        Fragment(),
        MakeNewSubmissionDialogFragment.OnMakeNewSubmissionListener,
        SubmissionListHeaderFragment.OnSubmissionListHeaderInteractionListener,
        SubmissionListEditFragment.OnSubmissionListEditInteractionListener,
        ConfirmDialogFragment.OnConfirmedListener,
        DeleteSubmissionDialogFragment.OnCompletedListener
{
    companion object {
        val SOURCE_TAG = createTag("source")
        /**
         * Bundle key that carries the chosen headline through the confirm dialog's arguments back
         * to onConfirmDialogConfirmed.
         */
        val HEADLINE_TAG = createTag("headline")
    }

    interface OnSubmissionListInteractionListener {
        fun onSubmissionSelected(headlineAndClock: SubmissionHeadlineAndClock)
    }

    // Created in onCreate and kept until the fragment is destroyed, so loaded items and loader
    // state outlive view recreation.
    private var viewModel: SubmissionListViewModel? = null
    private var itemDecoration: SubmissionListItemDecoration? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null

    private var adapter: SubmissionListItemAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    // Kept as a single instance so onDestroyView can remove exactly the listener that onCreateView
    // added.
    private val scrollListener: SubmissionListScrollListener =  SubmissionListScrollListener().also {
        it.onLoadMore = {
            if (viewModel?.loaderState?.value ?: LoaderState.Idle != LoaderState.Running && isResumed) {
                loadMoreData()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SubmissionListViewModel::class.java)

        // Built once per fragment, not per view, and attached to each new RecyclerView in
        // onCreateView.
        context?.let { context ->
            itemDecoration = SubmissionListItemDecoration(context)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_submission_list, container, false)

        // Returning true marks every generic motion event (e.g. mouse or scroll wheel) as handled
        // by this view after forwarding it.
        view.setOnGenericMotionListener { v, event ->
            v.onGenericMotionEvent(event)
            return@setOnGenericMotionListener true
        }

        val swipeRefreshLayout = view.findViewById<View>(R.id.submission_list_swipe_refresh_layout) as? SwipeRefreshLayout
        val recyclerView = view.findViewById<View>(R.id.submission_list_recycler_view) as? RecyclerView
        var layoutManager = LinearLayoutManager(getContext())

        recyclerView?.layoutManager = layoutManager
        this.itemDecoration?.let { recyclerView?.addItemDecoration(it) }
        recyclerView?.addOnScrollListener(this.scrollListener)

        // Defaults to false when there is no signed-in user; the adapter receives this flag at
        // creation.
        val isTeacher = this.drateNixApp?.userSession?.signedInUser?.user?.isTeacher ?: false

        val adapter = SubmissionListItemAdapter(requireContext(), this, requireNotNull(viewModel), isTeacher)

        adapter.onNewSubmissionClicked = setOnNewSubmissionClicked@{
            if (!this.isResumed) {
                return@setOnNewSubmissionClicked
            }
            // Each required value short-circuits the click, so the dialog opens only when a
            // course, message and expiry date are all available.
            val courseId = drateNixApp?.userSession?.courseChannel?.courseId ?: return@setOnNewSubmissionClicked
            val message = this.adapter?.newSubmissionMessage() ?: return@setOnNewSubmissionClicked
            val expiryDate = this.adapter?.newExpiryDate() ?: return@setOnNewSubmissionClicked
            MakeNewSubmissionDialogFragment.newInstance(courseId, message, expiryDate)
                    .show(childFragmentManager, null)
        }

        adapter.onSubmissionClicked = { headlineAndClock ->
            this.viewModel?.source?.invalidate()

            val listener = parentFragment as? OnSubmissionListInteractionListener
                    ?: activity as? OnSubmissionListInteractionListener

            listener?.onSubmissionSelected(headlineAndClock)
        }

        adapter.onRefresh = setOnRefresh@{
            if (!this.isResumed) {
                return@setOnRefresh
            }
            viewModel?.reloadListSubmissions(null, null)
        }

        adapter.onSubmissionDeleting = setOnSubmissionDeleting@{ holder ->
            if (!this.isResumed) {
                return@setOnSubmissionDeleting
            }

            // The headline travels in the dialog's arguments so it survives until the confirmation
            // callback, where it is read back under HEADLINE_TAG.
            val args = Bundle().also {
                it.putParcelable(SubmissionListFragment.HEADLINE_TAG, holder.headline)
            }

            val confirmText = holder.cellView.text
            val msg = getString(R.string.confirm_delete, confirmText)

            // The request code 0 is not checked by onConfirmDialogConfirmed; only the bundle
            // matters.
            ConfirmDialogFragment.newInstance(0, msg, null, args)
                    .show(childFragmentManager, null)
        }

        adapter.loadMoreData = {
            loadMoreData()
        }

        this.adapter = adapter
        recyclerView?.adapter = adapter

        this.layoutManager = layoutManager
        this.recyclerView = recyclerView

        this.swipeRefreshLayout = swipeRefreshLayout

        // Unlike adapter.onRefresh, a swipe empties the source before reloading, so the list
        // starts over from the first page.
        swipeRefreshLayout?.setOnRefreshListener {
            this.viewModel?.source?.clearItems()
            this.viewModel?.reloadListSubmissions(null, null)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Updates are deferred with postOnUi and re-check isResumed when they run, so a state
        // arriving while paused does not touch the spinner.
        this.viewModel?.loaderState?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                postOnUi {
                    if (this.isResumed) {
                        this.applyLoaderStateToUI(it)
                    }
                }
            }
        })

        // The header is added only when hasNoChildFragments() is true, avoiding a second header
        // when child fragments were restored.
        if (hasNoChildFragments()) {
            childFragmentManager.beginTransaction()
                    .add(R.id.submission_list_header_host, SubmissionListHeaderFragment())
                    .commit()
        }

        val source = viewModel?.source
        val itemCount = source?.itemCount ?: 0

        // An empty source triggers a first load; an invalidated non-empty one is reloaded;
        // otherwise the existing items are shown as they are.
        if (itemCount <= 0) {
            viewModel?.loadListSubmissions(null, null)
        } else if (source?.isInvalidated == true) {
            viewModel?.reloadListSubmissions(null, null)
        }
    }

    override fun onStart() {
        super.onStart()

        // Bus registration and the countdown timer are started here and undone in onStop, so
        // events and ticks are handled only while started.
        drateNixApp?.busRegister(this)

        adapter?.runCountDownTimer()

        val listener = (parentFragment as? SideMenuInteractionListener)
                ?: (activity as? SideMenuInteractionListener)
        listener?.onSideMenuStarted(resources.getDimensionPixelSize(R.dimen.slide_left_content_max_width_large))
    }

    override fun onStop() {
        drateNixApp?.busUnregister(this)

        adapter?.stopCountDownTimer()

        val listener = (parentFragment as? SideMenuInteractionListener)
                ?: (activity as? SideMenuInteractionListener)
        listener?.onSideMenuStopped()

        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The view, adapter and layout manager are detached and dropped, while viewModel and
        // itemDecoration stay for the next onCreateView.
        this.itemDecoration?.let { this.recyclerView?.removeItemDecoration(it) }
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView?.adapter = null
        this.recyclerView?.layoutManager = null

        this.recyclerView = null
        this.adapter = null
        this.layoutManager = null

        this.swipeRefreshLayout = null
    }

    @Subscribe fun onSubmissionChangedEvent(e: SubmissionChangedEvent) {
        // NONE events are discarded before any work is posted to the UI thread.
        if (e.action == SubmissionChangedEvent.Action.NONE) {
            return
        }

        runOnUi {
            if (!this.isResumed) {
                return@runOnUi
            }

            val userSession = drateNixApp?.userSession
            val channel = userSession?.courseChannel ?: return@runOnUi
            // Events for a course other than the one in the current session are ignored.
            if (channel.courseId != e.courseId) {
                return@runOnUi
            }

            if (e.action == SubmissionChangedEvent.Action.NEW) {
                this.viewModel?.reloadListSubmissions(null, null)
            } else if (e.action == SubmissionChangedEvent.Action.UPDATE) {
                this.viewModel?.reloadListSubmissions(null, null)
            } else if (e.action == SubmissionChangedEvent.Action.DELETE) {
                // A deletion removes the row locally by number; new and updated submissions
                // require a full reload.
                this.adapter?.remove(e.submissionNumber)
            }
        }
    }

    private fun loadMoreData() {
        val adapter = this.adapter ?: return
        // Once the adapter reports the oldest submission is loaded, no further pages are
        // requested.
        if (adapter.oldest) {
            return
        }

        val layoutManager = this.layoutManager ?: return
        // Loads only when the last visible position is within five rows of the end: with 20 items,
        // position 14 gives 19 <= 20 and returns, position 16 gives 21 and loads.
        if (layoutManager.findLastVisibleItemPosition() + 5 <= adapter.itemCount) {
            return
        }

        LoiLog.d("Load more")
        // The last loaded submission number and the adapter's server clock are passed as the
        // paging arguments.
        viewModel?.reloadListSubmissions(adapter.lastSubmissionNumber, adapter.serverClock)
    }

    internal fun applyLoaderStateToUI(loaderState: LoaderState) {
        when (loaderState) {
            is LoaderState.Idle -> {
                swipeRefreshLayout?.isRefreshing = false
            }
            is LoaderState.Running -> {
                swipeRefreshLayout?.isRefreshing = true
            }
            is LoaderState.Failure -> {
                swipeRefreshLayout?.isRefreshing = false
                // Failures are posted as an ExceptionEvent on the app bus rather than shown here.
                drateNixApp?.busPost(ExceptionEvent(loaderState.error))
            }
        }
    }

    override fun onMakeNewSubmissionCompleted(headline: SubmissionHeadlineAndClock) {
        // Invalidated so the list reloads and includes the new submission once this fragment is
        // shown again.
        viewModel?.source?.invalidate()

        val listener = parentFragment as? OnSubmissionListInteractionListener
                ?: activity as? OnSubmissionListInteractionListener

        listener?.onSubmissionSelected(headline)
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        when (transit) {
            // Opening and closing use the same slide-in and slide-out animations.
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                // show
                return if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)
                }
            }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                // dismiss
                return if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)
                }
            }
            else -> {
                // Leaving without any transition keeps the view in place for a short time.
                return if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
                    // Applied only to an exit with TRANSIT_NONE and no custom animation; every
                    // other case falls back to the default.
                    AnimationUtils.loadAnimation(context, R.anim.stable_short)
                } else {
                    super.onCreateAnimation(transit, enter, nextAnim)
                }
            }
        }
    }

    override fun onSubmissionListHeaderCloseButtonClicked() {
        handleException {
            getBackStackManager()?.popBackStack()
        }
    }

    override fun onSubmissionListHeaderEditButtonClicked() {
        val backStackManager = getBackStackManager() ?: return
        // Without a back-stack manager or a next tag, the edit mode is not entered.
        val tag = backStackManager.nextBackStack() ?: return

        // Replacing the header with the edit fragment on the back stack lets popBackStack in
        // onSubmissionListEditDoneButtonClicked return to the header.
        childFragmentManager.beginTransaction()
                .replace(R.id.submission_list_header_host, SubmissionListEditFragment())
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()
    }

    override fun onSubmissionListEditStarted() {
        // Toggling delete mode requires rebinding every visible row, hence notifyDataSetChanged.
        adapter?.isDeleting = true
        adapter?.notifyDataSetChanged()
    }

    override fun onSubmissionListEditStopped() {
        adapter?.isDeleting = false
        adapter?.notifyDataSetChanged()
    }

    override fun onSubmissionListEditDoneButtonClicked() {
        handleException {
            getBackStackManager()?.popBackStack()
        }
    }

    override fun onConfirmDialogConfirmed(code: Int?, transit: Bundle?) {
        // A missing bundle or headline ends the flow without opening the delete dialog.
        val headline = transit?.getParcelable<SubmissionHeadline>(SubmissionListFragment.HEADLINE_TAG) ?: return

        DeleteSubmissionDialogFragment.newInstance(headline)
                .show(childFragmentManager, null)
    }

    override fun onDeleteSubmissionCompleted(headline: SubmissionHeadline) {
        // Removes the row by number, the same path used for DELETE bus events.
        this.adapter?.remove(headline.number)
    }
}
