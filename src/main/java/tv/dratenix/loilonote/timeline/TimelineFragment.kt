/*
 * Shows a course's document timeline as a paged list that grows as the user scrolls and refreshes
 * on a swipe. A single loader with id 0 fetches each page. Its result goes through onLoadFinished
 * into RecyclerAdapter.append, which stores entries in the fragment's ViewSource. loadMoreData
 * then asks for the next page, passing the last document id as the "before" cursor, until a page
 * reports oldest. ViewSource lives on the fragment rather than the view, so entries outlast view
 * recreation while the fragment instance is alive.
 */
package tv.dratenix.loilonote.timeline

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.Loader
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.FragmentIndex
import tv.dratenix.loilonote.core.SideMenuInteractionListener
import tv.dratenix.loilonote.core.SupportBackKey
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.Timeline
import tv.dratenix.loilonote.model.TimelineEntry
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.cancelLoader
import tv.dratenix.promise.support.kotlin.createPromiseLoader
import tv.dratenix.support.LoiLog

/**
 * Also takes back-key ownership between onStart and onStop, and clears the course's unread
 * shared-file marker on leaving by the close button or the back key.
 */
class TimelineFragment : Fragment(), PromiseLoaderCallbacks<Timeline>, SupportBackKey {

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var source: ViewSource? = null
    private var backKeyOwnership: FragmentIndex? = null
    /**
     * Falls back to 0 when the fragment has no arguments or no course id.
     */
    val courseId: Long
        get() = arguments?.getLong(COURSE_ID_TAG) ?: 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the oldest flag is written to the parcel, so a restored ViewSource starts with no
        // entries.
        source = savedInstanceState?.getParcelable(SOURCE_TAG) ?: ViewSource()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_timeline, container, false)
        swipeRefreshLayout = view.findViewById(R.id.timeline_swipe_refresh_layout) as? SwipeRefreshLayout
        recyclerView = view.findViewById(R.id.timeline_recycler_view) as? RecyclerView
        layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        // A new adapter wraps the existing ViewSource, so entries loaded before the view was
        // destroyed show again without a fetch.
        source?.let {
            adapter = RecyclerAdapter(it)
        }
        recyclerView?.adapter = adapter
        recyclerView?.addOnScrollListener(scrollListener)
        recyclerView?.setOnGenericMotionListener { view, event ->
            view.onGenericMotionEvent(event)
            true
        }
        view.findViewById<View>(R.id.timeline_close_button)?.setOnClickListener {
            // Taps are ignored unless the fragment is resumed and ClickBacklash.accept() returns
            // true.
            if (!isResumed || !ClickBacklash.accept()) {
                return@setOnClickListener
            }
            handleException {
                getDrateNixApp()?.userSession?.triggerClearUnreadSharedFiles(courseId)
                getBackStackManager()?.popBackStack()
            }
        }
        swipeRefreshLayout?.setOnRefreshListener {
            // Restarting with the fragment's own arguments sends no "before" value, so the first
            // page is requested again.
            loaderManager.restartLoader(0, arguments, this)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When the kept ViewSource already has entries, any pending load is dropped and the list
        // is reused. An empty one starts the first-page load.
        adapter?.let {
            if (it.itemCount > 0) {
                LoiLog.d("Has prev list.")
                loaderManager.cancelLoader(0)
            } else {
                LoiLog.d("Has no prev list.")
                loaderManager.restartLoader(0, arguments, this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (parentFragment as? SideMenuInteractionListener
                ?: activity as? SideMenuInteractionListener)?.let {
            it.onSideMenuStarted(resources.getDimensionPixelSize(R.dimen.slide_left_content_max_width))
        }
        // The null check keeps ownership from being taken twice; onStop releases it and resets the
        // field so the next onStart takes it again.
        if (backKeyOwnership == null) {
            backKeyOwnership = getDrateNixActivity()?.takeOwnershipForBackKey(this)
        }
    }

    override fun onStop() {
        (parentFragment as? SideMenuInteractionListener
                ?: activity as? SideMenuInteractionListener)?.let {
            it.onSideMenuStopped()
        }
        backKeyOwnership?.let {
            getDrateNixActivity()?.releaseOwnershipForBackKey(it)
            backKeyOwnership = null
        }
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the load before views are nulled. A result posted later is then dropped by the
        // adapter null check in onLoadFinished.
        loaderManager.cancelLoader(0)
        recyclerView?.removeOnScrollListener(scrollListener)
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        adapter = null
        layoutManager = null
        swipeRefreshLayout = null
    }

    override fun onBackPressed(): Boolean {
        // Does the same unread clearing as the close button, but leaves the back-stack pop to the
        // caller, since it returns false.
        getDrateNixApp()?.userSession?.triggerClearUnreadSharedFiles(courseId)
        return false
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Opening and closing use the same slide-in and slide-out animations; only the enter flag
        // picks between them.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
            } else {
                return AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
            } else {
                return AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)
            }
        } else if (transit == 0 && !enter && nextAnim == 0) {
            // 未知の不要なアニメーションのためアニメーションなしのアニメーションを取得
            return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    /**
     * Both callbacks only try to load more while the fragment is resumed, so scroll events during
     * transitions start no fetch.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (!isResumed) return
            loadMore()
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (!isResumed) return
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                loadMore()
            }
        }

        private fun loadMore() {
            // Skips the request while loader 0 is still running, so repeated scroll events cannot
            // restart an in-flight page and lose it.
            if (!loaderManager.hasRunningLoaders()) {
                loadMoreData()
            }
        }
    }

    /**
     * Reads and writes everything through the shared ViewSource; the adapter itself holds only the
     * inflater.
     */
    private inner class RecyclerAdapter(val source: ViewSource) : RecyclerView.Adapter<ViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        var oldest: Boolean
            get() = source.oldest
            private set(value) {
                source.oldest = value
            }
        val lastDocumentId: Long?
            get() = source.lastDocumentId

        init {
            // Item ids are document ids, and ViewSource drops duplicate ids, so each id stays
            // unique as stable ids require.
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Any type other than VIEW_TYPE_SENT, including the 0 returned while not resumed, gets
            // the received layout.
            return if (viewType == VIEW_TYPE_SENT) {
                val v = inflater.inflate(R.layout.layout_timeline_sent_document_view, parent, false)
                ViewHolder(v)
            } else {
                val v = inflater.inflate(R.layout.layout_timeline_received_document_view, parent, false)
                ViewHolder(v)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = source[position]
            val view = holder.itemView as? TimelineDocumentView
            view?.let { documentView ->
                documentView.setTimelineEntry(entry)
                documentView.setOnImageClickListener {
                    if (!isResumed || !ClickBacklash.accept()) {
                        return@setOnImageClickListener
                    }
                    // The entry is marked read both in the session and on the local object, so a
                    // later rebind of this row still shows it as read.
                    getDrateNixApp()?.userSession?.markDocumentAsRead(entry.documentId)
                    entry.isRead = true
                    documentView.notifyRead()
                    (parentFragment as? OnTimelineEntryClickedListener
                            ?: activity as? OnTimelineEntryClickedListener)?.let {
                        it.onTimelineEntryClicked(entry.toDocumentSource())
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return source.size
        }

        override fun getItemViewType(position: Int): Int {
            if (!isResumed) {
                return 0
            }
            val entry = source[position]
            // With no signed-in user the id is 0, so an entry counts as sent only if its sender id
            // is also 0.
            val selfUserId = getDrateNixApp()?.userSession?.signedInUser?.user?.userId ?: 0L
            return if (entry.from.id == selfUserId) VIEW_TYPE_SENT else VIEW_TYPE_RECEIVED
        }

        override fun getItemId(position: Int): Long {
            return source[position].documentId
        }

        /**
         * A page flagged latest replaces everything and clears oldest. Any other page is appended
         * unless the oldest page has already arrived. Example: 20 entries held, a 20-entry page
         * with 3 ids already present gives startPosition 20, size 37, and an insert of 17 rows at
         * 20.
         */
        fun append(timeline: Timeline) {
            var isReset = false
            if (timeline.latest) {
                source.clear()
                oldest = false
                isReset = true
            }
            // For a latest page this never returns, because oldest was just set to false.
            if (oldest) return
            val startPosition = source.size
            timeline.entries.forEach { source.add(it) }
            oldest = timeline.oldest
            if (isReset) {
                notifyDataSetChanged()
            } else {
                val count = source.size - startPosition
                // A page made only of duplicates adds nothing, so no change is signalled.
                if (count > 0) {
                    notifyItemRangeInserted(startPosition, count)
                }
            }
        }
    }

    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<Timeline>> {
        /**
         * The promise fails with SignedOutException when there is no user session, and with
         * NullPointerException when no arguments were passed. BEFORE_TAG is optional and absent
         * means no cursor.
         */
        return context.createPromiseLoader {
            it.context.getDrateNixApp().userSession?.let { session ->
                args?.let { args ->
                    val before = if (args.containsKey(BEFORE_TAG)) args.getLong(BEFORE_TAG) else null
                    session.promiseGetTimeline(args.getLong(COURSE_ID_TAG), before)
                } ?: promiseFail(NullPointerException())
            } ?: promiseFail(SignedOutException())
        }
    }

    override fun onLoadFinished(loader: Loader<Result<Timeline>>, data: Result<Timeline>?) {
        // Work is posted to the UI thread. It is dropped if the view is gone, since the adapter is
        // then null, or if the result was canceled.
        postOnUi {
            val adapter = adapter ?: return@postOnUi
            val result = data ?: return@postOnUi
            if (result.cancelToken.isCanceled) {
                // 処理を継続する意味がないのでこのあとの処理は行わない
                return@postOnUi
            }

            val exception = result.exception
            if (exception != null) {
                // On failure the spinner stops and the exception goes to the app's event bus. The
                // list and the oldest flag stay as they were.
                swipeRefreshLayout?.isRefreshing = false
                getDrateNixApp()?.busPost(ExceptionEvent(exception))
                return@postOnUi
            }

            adapter.append(result.value)
            swipeRefreshLayout?.isRefreshing = false

            // Chains straight into the next page check. Pages keep loading until the list reaches
            // five rows past the last visible one, or oldest is reached.
            loadMoreData()
        }
    }

    override fun onLoaderReset(loader: Loader<Result<Timeline>>) {
        // SwipeRefreshLayout の isRefreshing の状態の解除は onLoadFinished で行うので何もしない
    }

    /**
     * Restarting loader 0 with a "before" cursor asks for entries older than the last one held.
     * Example: 30 items with row 26 last visible gives 31 > 30, so a fetch starts. With row 25 it
     * gives 30 > 30, so none does. An empty list reports -1, and 4 > 0 triggers a load.
     */
    private fun loadMoreData() {
        val adapter = adapter ?: return
        if (adapter.oldest) {
            return
        }
        layoutManager?.let {
            if (it.findLastVisibleItemPosition() + 5 > adapter.itemCount) {
                val args = Bundle()
                args.putLong(COURSE_ID_TAG, courseId)
                // With no entries yet no cursor is sent, which asks for the first page.
                adapter.lastDocumentId?.let { args.putLong(BEFORE_TAG, it) }
                loaderManager.restartLoader(0, args, this)
            }
        }
    }

    /**
     * Keeps entries in arrival order and tracks their document ids in a set, so add ignores any
     * document already present.
     */
    class ViewSource(
            var oldest: Boolean = false
    ) : Parcelable {

        private val entries: ArrayList<TimelineEntry> = ArrayList()
        private val documentIds: HashSet<Long> = HashSet()

        /**
         * Id of the last appended entry, which is used as the paging cursor.
         */
        val lastDocumentId: Long?
            get() = entries.lastOrNull()?.documentId
        val size: Int
            get() = entries.size

        init {
            entries.forEach { documentIds.add(it.documentId) }
        }

        fun clear() {
            entries.clear()
            documentIds.clear()
        }

        fun add(entry: TimelineEntry) {
            // HashSet.add returns false for an id already held, so the entry list never gets a
            // duplicate document.
            if (documentIds.add(entry.documentId)) {
                entries.add(entry)
            }
        }

        operator fun get(index: Int): TimelineEntry {
            return entries[index]
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.let {
                it.writeBoolean(oldest)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ViewSource> = object : Parcelable.Creator<ViewSource> {
                override fun createFromParcel(source: Parcel?): ViewSource? {
                    // A null parcel yields null instead of an instance.
                    if (source == null) {
                        return null
                    }
                    val oldest = source.readBoolean()
                    return ViewSource(oldest)
                }

                override fun newArray(size: Int): Array<ViewSource?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    interface OnTimelineEntryClickedListener {
        fun onTimelineEntryClicked(documentSource: DocumentSource?)
    }

    companion object {
        internal val COURSE_ID_TAG = createTag(this, "course_id")
        internal val BEFORE_TAG = createTag(this, "before")
        /**
         * SOURCE_TAG keys the saved ViewSource. The two view-type values are what getItemViewType
         * returns and onCreateViewHolder checks.
         */
        private val SOURCE_TAG = createTag(this, "source")
        private val VIEW_TYPE_SENT = 1
        private val VIEW_TYPE_RECEIVED = 2

        fun newInstance(courseId: Long): TimelineFragment {
            val fragment = TimelineFragment()
            // The bundle holds only the course id. Later pages build their own bundles in
            // loadMoreData.
            val args = Bundle(1)
            args.putLong(COURSE_ID_TAG, courseId)
            fragment.arguments = args
            return fragment
        }
    }
}
