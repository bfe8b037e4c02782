/*
 * Shows one course's timeline in a RecyclerView with paging, swipe-to-refresh and a close button
 * that pops the back stack. After the view exists, the fragment restarts loader 0 with its
 * arguments. onCreateLoader fetches entries through the user session, and onLoadFinished appends
 * them to RecyclerAdapter. Then loadMoreData requests the page before the last entry id, and keeps
 * doing so while the list ends within five rows of the viewport. ViewSource is shared by the
 * fragment and the adapter, so rows outlive view recreation. Only its oldest flag and readId
 * survive saved state.
 */
package tv.dratenix.loilonote.timeline

import android.content.Context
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

import java.util.Date

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.core.SideMenuInteractionListener
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.TimelineOnApi12
import tv.dratenix.loilonote.model.TimelineOnApi12Entry
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.cancelLoader
import tv.dratenix.promise.support.kotlin.createPromiseLoader

class TimelineOnApi12Fragment : Fragment(), PromiseLoaderCallbacks<TimelineOnApi12> {

    /**
     * Reads the id set by newInstance, giving 0 when no arguments exist; onCreateLoader refuses 0
     * by throwing.
     */
    val courseId
        get() = arguments?.getLong(COURSE_ID_TAG) ?: 0L

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: RecyclerAdapter? = null
    private var decoration: TimelineOnApi12Decoration? = null
    /**
     * Owned by the fragment rather than the adapter, so its entries outlive onDestroyView; a
     * restored copy carries no entries, only oldest and readId.
     */
    private var source: ViewSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = savedInstanceState?.getParcelable(SOURCE_TAG) ?: ViewSource()
        // Created once per fragment, added to each new RecyclerView in onCreateView and removed
        // again in onDestroyView.
        decoration = TimelineOnApi12Decoration(requireContext())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_timeline, container, false)

        swipeRefreshLayout = view.findViewById<View>(R.id.timeline_swipe_refresh_layout) as? SwipeRefreshLayout

        recyclerView = view.findViewById<View>(R.id.timeline_recycler_view) as? RecyclerView
        layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        // The adapter wraps the fragment's existing source, so a recreated view shows the rows
        // already loaded.
        source?.let { adapter = RecyclerAdapter(it) }
        recyclerView?.adapter = adapter
        recyclerView?.addOnScrollListener(scrollListener)
        decoration?.let { recyclerView?.addItemDecoration(it) }
        // Passes generic motion events to the view's own handler and then reports them as
        // consumed.
        recyclerView?.setOnGenericMotionListener { v, event ->
            v.onGenericMotionEvent(event)
            true
        }

        view.findViewById<View>(R.id.timeline_close_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                handleException {
                    getBackStackManager()?.run {
                        popBackStack()
                    }
                }
            }
        }

        swipeRefreshLayout?.setOnRefreshListener {
            // Restarts with the original arguments, which hold only the course id, so no before id
            // is sent.
            loaderManager.restartLoader(0, arguments, this)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loads only once an adapter exists, because onLoadFinished drops results when there is
        // nothing to append to.
        if (adapter != null) {
            loaderManager.restartLoader(0, arguments, this)
        }
    }

    /**
     * A parent fragment implementing the listener takes priority over the activity.
     */
    override fun onStart() {
        super.onStart()
        ((parentFragment as? SideMenuInteractionListener)
                ?: (activity as? SideMenuInteractionListener))
                ?.onSideMenuStarted(
                    resources.getDimensionPixelSize(R.dimen.slide_left_content_max_width))
    }

    /**
     * Notifies the listener before super.onStop, mirroring onStart, which notifies after
     * super.onStart.
     */
    override fun onStop() {
        ((parentFragment as? SideMenuInteractionListener)
                ?: (activity as? SideMenuInteractionListener))
                ?.onSideMenuStopped()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the pending request together with the view; any result already posted is still
        // dropped by the adapter null check in onLoadFinished.
        loaderManager.cancelLoader(0)
        decoration?.let { recyclerView?.removeItemDecoration(it) }
        recyclerView?.removeOnScrollListener(scrollListener)
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        layoutManager = null
        adapter = null
        swipeRefreshLayout = null
    }

    /**
     * Open and close transitions use the same short slide pair. An exit with no transition and no
     * explicit animation resource uses stable_short, and every other case falls back to the
     * default.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return when {
            transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ->
                if (enter)
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
                else
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)

            transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ->
                if (enter)
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
                else
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)

            transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0 ->
                AnimationUtils.loadAnimation(context, R.anim.stable_short)

            else -> super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * ページングのため
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Each scroll step re-checks whether another page is needed; loadMoreData itself decides
        // whether the bottom is near.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (!isResumed) return

            loadMore()
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (!isResumed) return

            // Also checks when a drag begins, even if no scroll offset change follows.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                loadMore()
            }
        }

        fun loadMore() {
            // Skips while any loader runs, so scrolling never replaces a request that is still in
            // flight.
            if (!loaderManager.hasRunningLoaders()) {
                loadMoreData()
            }
        }
    }

    /**
     * Missing user session throws SignedOutException; missing arguments or a zero course id throws
     * IllegalStateException. Each optional paging key that is absent from the bundle reaches
     * promiseGetTimelineEntries as null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?)
            : Loader<Result<TimelineOnApi12>> =
            context.createPromiseLoader {
                val userSession = it.context.getDrateNixApp().userSession ?: throw SignedOutException()
                val bundle = args ?: throw IllegalStateException()
                val courseId = bundle.getLong(COURSE_ID_TAG)
                if (courseId == 0L) throw IllegalStateException()
                userSession.promiseGetTimelineEntries(
                        courseId,
                        (if (bundle.containsKey(COUNT_TAG)) bundle.getLong(COUNT_TAG) else null),
                        (if (bundle.containsKey(BEFORE_TAG)) bundle.getLong(BEFORE_TAG) else null),
                        (if (bundle.containsKey(AFTER_TAG)) bundle.getLong(AFTER_TAG) else null)
                )
            }

    override fun onLoadFinished(loader: Loader<Result<TimelineOnApi12>>, data: Result<TimelineOnApi12>?) {
        // Runs later on the UI thread, by which time the view may be gone, so the adapter is
        // re-read and checked here.
        postOnUi {
            val adapter = adapter ?: return@postOnUi

            val result = data ?: return@postOnUi
            if (result.cancelToken.isCanceled) return@postOnUi

            val error = result.exception
            if (error != null) {
                swipeRefreshLayout?.isRefreshing = false
                // Errors only stop the refresh spinner and go to the app's event bus as an
                // ExceptionEvent; nothing is appended and no retry is scheduled.
                getDrateNixApp()?.busPost(ExceptionEvent(error))
                return@postOnUi
            }

            val value = result.value
            adapter.append(value)

            swipeRefreshLayout?.isRefreshing = false
            // Chains the next page immediately, so pages keep loading until the list reaches past
            // the viewport or the oldest page arrives.
            loadMoreData()
        }
    }

    override fun onLoaderReset(loader: Loader<Result<TimelineOnApi12>>) {
    }

    /**
     * Stops when there is no adapter, when the oldest page is already loaded, or when more than
     * four rows remain below the last visible one.
     */
    private fun loadMoreData() {
        val adapter = adapter
        when {
            adapter == null ->
                return
            adapter.oldest ->
                return
            // A null layoutManager makes run yield null, and null != false is true, so loading
            // stops. Example: with 20 rows and last visible row 14, 19 <= 20 and nothing loads; at
            // row 16, 21 > 20 and a page is requested. An empty list reports -1, and 4 > 0, so it
            // loads.
            layoutManager?.run {
                findLastVisibleItemPosition() + 5 <= adapter.itemCount
            } != false ->
                return
        }

        // Unlike refresh, this bundle carries the last entry id as the before key; when the list
        // is empty the key is omitted.
        loaderManager.restartLoader(0, Bundle().apply {
            putLong(COURSE_ID_TAG, courseId)
            adapter.lastDocumentId?.let { putLong(BEFORE_TAG, it) }
        }, this)
    }

    /**
     * Carries row state copied from the entry on each bind, so code holding only the view holder
     * can read it.
     */
    class ViewHolder(itemView: View, val context: Context)
        : RecyclerView.ViewHolder(itemView) {
        var timestamp: Date? = null
        var hasOffset: Boolean = false
    }

    /**
     * The adapter stores its paging flags in source, so they persist through saved state along
     * with it.
     */
    private inner class RecyclerAdapter(val source: ViewSource)
        : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Once true, append ignores further pages until a result marked latest resets it.
         */
        var oldest: Boolean
            get() = source.oldest
            private set(value) { source.oldest = value }

        private var readId: Long
            get() = source.readId
            set(value) { source.readId = value }

        private val inflater: LayoutInflater

        init {
            // Stable ids come from getItemId, which returns the entry id, or 0 for an index with
            // no entry.
            setHasStableIds(true)
            inflater = LayoutInflater.from(context)
        }

        val lastDocumentId get() = source.lastDocumentId

        /**
         * Binding stops silently when the inflated view is not the class this view type expects,
         * for example a row inflated as the invalid layout.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = source[position] ?: return

            holder.hasOffset = entry.hasOffset
            holder.timestamp = entry.timestamp

            when (getItemViewType(position)) {
                VIEW_TYPE_SUBMISSION_SENT_STUDENT,
                VIEW_TYPE_SUBMISSION_RECEIVED_STUDENT,
                VIEW_TYPE_SUBMISSION_SENT_TEACHER,
                VIEW_TYPE_SUBMISSION_RECEIVED_TEACHER ->
                    (holder.itemView as? TimelineSubmissionEntryView ?: return)
                            .let { v ->
                                v.setTimelineEntry(entry, readId)
                                // The listener is looked up at click time, not at bind time, and
                                // receives the submission converted to a DocumentSource, or null
                                // when the entry has none.
                                v.setOnImageClickListener {
                                    if (this@TimelineOnApi12Fragment.isResumed && ClickBacklash.accept()) {
                                        val listener = parentFragment as? OnTimelineEntryClickedListener
                                                ?: activity as? OnTimelineEntryClickedListener
                                        listener?.onTimelineOnApi12EntryClicked(
                                                entry.submissionEntry?.toDocumentSource())
                                    }
                                }
                            }

                VIEW_TYPE_SHARE_SENT_STUDENT,
                VIEW_TYPE_SHARE_RECEIVED_STUDENT,
                VIEW_TYPE_SHARE_SENT_TEACHER,
                VIEW_TYPE_SHARE_RECEIVED_TEACHER ->
                    (holder.itemView as? TimelineShareEntryView ?: return)
                            .let { v ->
                                v.setTimelineEntry(entry, readId)
                                // Same lookup as for submissions, but the share entry is passed
                                // on.
                                v.setOnImageClickListener {
                                    if (this@TimelineOnApi12Fragment.isResumed && ClickBacklash.accept()) {
                                        val listener = parentFragment as? OnTimelineEntryClickedListener
                                                ?: activity as? OnTimelineEntryClickedListener
                                        listener?.onTimelineOnApi12EntryClicked(
                                                entry.shareEntry?.toDocumentSource())
                                    }
                                }
                            }

                VIEW_TYPE_REPLY_SENT_TEACHER,
                VIEW_TYPE_REPLY_RECEIVED_TEACHER ->
                    (holder.itemView as? TimelineReplyEntryView ?: return)
                            .let { v ->
                                v.setTimelineEntry(entry, readId)
                                // Same lookup again, passing the reply entry.
                                v.setOnImageClickListener {
                                    if (this@TimelineOnApi12Fragment.isResumed && ClickBacklash.accept()) {
                                        val listener = parentFragment as? OnTimelineEntryClickedListener
                                                ?: activity as? OnTimelineEntryClickedListener
                                        listener?.onTimelineOnApi12EntryClicked(
                                                entry.replyEntry?.toDocumentSource())
                                    }
                                }
                            }

                // Assignment rows are bound without an image click listener.
                VIEW_TYPE_ASSIGNMENT_SENT_TEACHER,
                VIEW_TYPE_ASSIGNMENT_RECEIVED_TEACHER ->
                    (holder.itemView as? TimelineAssignmentEntryView ?: return)
                            .setTimelineEntry(entry, readId)

                else -> return
            }
        }

        /**
         * Maps each of the twelve valid view types to its own layout; every other value, including
         * VIEW_TYPE_INVALID, gets the invalid layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                : ViewHolder =
                when (viewType) {
                    VIEW_TYPE_SUBMISSION_SENT_STUDENT ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_sent_submission_student_view,
                                parent, false), requireContext())

                    VIEW_TYPE_SUBMISSION_RECEIVED_STUDENT ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_received_submission_student_view,
                                parent, false), requireContext())

                    VIEW_TYPE_SUBMISSION_SENT_TEACHER ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_sent_submission_teacher_view,
                                parent, false), requireContext())

                    VIEW_TYPE_SUBMISSION_RECEIVED_TEACHER ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_received_submission_teacher_view,
                                parent, false), requireContext())

                    VIEW_TYPE_SHARE_SENT_STUDENT ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_sent_share_student_view,
                                parent, false), requireContext())

                    VIEW_TYPE_SHARE_RECEIVED_STUDENT ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_received_share_student_view,
                                parent, false), requireContext())

                    VIEW_TYPE_SHARE_SENT_TEACHER ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_sent_share_teacher_view,
                                parent, false), requireContext())

                    VIEW_TYPE_SHARE_RECEIVED_TEACHER ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_received_share_teacher_view,
                                parent, false), requireContext())

                    VIEW_TYPE_REPLY_SENT_TEACHER ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_sent_reply_teacher_view,
                                parent, false), requireContext())

                    VIEW_TYPE_REPLY_RECEIVED_TEACHER ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_received_reply_teacher_view,
                                parent, false), requireContext())

                    VIEW_TYPE_ASSIGNMENT_SENT_TEACHER ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_sent_assignment_teacher_view,
                                parent, false), requireContext())

                    VIEW_TYPE_ASSIGNMENT_RECEIVED_TEACHER ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_received_assignment_teacher_view,
                                parent, false), requireContext())

                    else ->
                        ViewHolder(inflater.inflate(
                                R.layout.layout_timeline_on_api12_invalid_view,
                                parent, false), requireContext())
                }

        override fun getItemCount(): Int = source.size

        /**
         * View type is entry type + direction + sender role. Example: a share (3) sent by a
         * teacher other than the current user (receive 4, teacher 8) gives 15,
         * VIEW_TYPE_SHARE_RECEIVED_TEACHER. Replies and assignments from students are rejected, so
         * no student constants exist for them.
         */
        override fun getItemViewType(position: Int): Int {
            // While the fragment is not resumed, every row reports the invalid type and is created
            // with the invalid layout.
            if (!isResumed)
                return VIEW_TYPE_INVALID

            val entry = source[position]
            if (entry != null) {
                // Without a signed-in user this is 0, so each sender whose id is not 0 counts as
                // received.
                val userId = getDrateNixApp()?.userSession?.signedInUser?.user?.userId ?: 0L

                val userTypeTeacher =
                        when (entry.from.isTeacher) {
                            true -> USER_TYPE_TEACHER
                            else -> USER_TYPE_STUDENT
                        }

                val comDirection =
                        when (entry.from.id) {
                            userId -> COM_DIRECTION_SEND
                            else -> COM_DIRECTION_RECEIVE
                        }

                val entryTypeValue =
                        when (entry.type) {
                            "reply" -> ENTRY_TYPE_REPLY
                            "submission" -> ENTRY_TYPE_SUBMISSION
                            "assignment" -> ENTRY_TYPE_ASSIGNMENT
                            "share" -> ENTRY_TYPE_SHARE
                            else -> return VIEW_TYPE_INVALID
                        }

                if (entryTypeValue == ENTRY_TYPE_REPLY && userTypeTeacher == USER_TYPE_STUDENT)
                    return VIEW_TYPE_INVALID
                else if (entryTypeValue == ENTRY_TYPE_ASSIGNMENT && userTypeTeacher == USER_TYPE_STUDENT)
                    return VIEW_TYPE_INVALID
                else
                    return entryTypeValue + comDirection + userTypeTeacher
            } else
                return VIEW_TYPE_INVALID
        }

        override fun getItemId(position: Int): Long =
                source[position]?.entryId ?: 0L

        /**
         * A latest result empties the list, clears oldest and adopts its readId. After that, pages
         * are appended without duplicate ids, and the row just before each change from unread to
         * read rows gets hasOffset.
         */
        fun append(timeline: TimelineOnApi12) {
            var clear = false
            if (timeline.latest) {
                source.clear()
                oldest = false
                readId = timeline.readId
                clear = true
            }

            // After the oldest page, only a latest result can add rows again.
            if (oldest) return

            val size = source.size

            timeline.entries.forEach { source.add(it) }

            // Nothing held even after adding, so only the oldest flag is updated before a full
            // refresh.
            if (source.size <= 0) {
                oldest = timeline.oldest
                notifyDataSetChanged()
                return
            }

            // Seeds the read state from the last row that already existed, so a boundary that
            // falls between pages is still found.
            var hasRead =
                    if (size != 0) {
                        val lastId = source[size - 1]?.entryId ?: 0L
                        lastId <= readId
                    } else {
                        false
                    }

            // Entries with an id at or below readId count as read. Example: readId 100 and ids
            // 105, 102, 99, 98 with an empty list; the first read row is index 2, so index 1 (id
            // 102) gets hasOffset.
            for (i in size until source.size) {
                val item = source[i] ?: continue
                val currentHasRead = item.entryId <= readId
                if (!hasRead && currentHasRead) {
                    // A read row at index 0 has no earlier row to mark, and the scan of this batch
                    // ends there.
                    if (i == 0)
                        break
                    else {
                        source[i - 1]?.hasOffset = true
                    }
                }
                hasRead = currentHasRead
            }

            // When the oldest page has arrived and the last row is still unread, that row also
            // gets hasOffset.
            source[source.size - 1]
                    ?.takeIf {
                        timeline.oldest && readId < it.entryId
                    }
                    ?.let { it.hasOffset = true }

            oldest = timeline.oldest

            // A cleared list needs a full refresh, and new rows use a range insert. If nothing new
            // arrived but the oldest page was reached, a full refresh runs too; otherwise nothing
            // is notified.
            when {
                clear ->
                    notifyDataSetChanged()

                source.size - size > 0 ->
                    notifyItemRangeInserted(size, source.size - size)

                oldest ->
                    notifyDataSetChanged()
            }
        }
    }

    /**
     * Holds the loaded entries in order together with a set of their ids, which keeps the ids
     * unique.
     */
    class ViewSource(
        var oldest: Boolean = false,
        var readId: Long = 0L) : Parcelable {

        private val entries = arrayListOf<TimelineOnApi12Entry>()
        /**
         * Folds over entries while they are still empty, so the set starts empty and afterwards
         * changes only through clear and add.
         */
        private val set = entries
                .fold(HashSet<Long>()) { set, e ->
                    set.add(e.entryId)
                    set
                }

        val lastDocumentId get() = entries.lastOrNull()?.entryId

        val size get() = entries.size

        fun clear() {
            entries.clear()
            set.clear()
        }

        fun add(entry: TimelineOnApi12Entry) {
            // An entry whose id is already held is dropped, and the first copy is kept.
            if (!set.add(entry.entryId)) return
            entries.add(entry)
        }

        /**
         * Out-of-range indexes give null instead of throwing, and every caller here handles null.
         */
        operator fun get(index: Int) =
                when {
                    index < 0 || entries.size <= index -> null
                    else -> entries[index]
                }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            // Only the two flags are written, boolean before long, and createFromParcel must read
            // them in that same order.
            dest?.writeBoolean(oldest)
            dest?.writeLong(readId)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ViewSource> {
                override fun createFromParcel(source: Parcel?): ViewSource? =
                        source?.let { ViewSource(it.readBoolean(), it.readLong()) }
                override fun newArray(size: Int): Array<ViewSource?> =
                        arrayOfNulls(size)
            }
        }
    }

    /**
     * The click handlers look this up on the parent fragment first and then on the activity.
     */
    interface OnTimelineEntryClickedListener {
        fun onTimelineOnApi12EntryClicked(documentSource: DocumentSource?)
    }

    companion object {
        /**
         * View types are built from the bit values below: entry type in the low two bits, receive
         * as 4 and teacher as 8, so valid types fall between 0 and 15.
         */
        private const val VIEW_TYPE_INVALID: Int = -1

        private const val VIEW_TYPE_SUBMISSION_SENT_STUDENT: Int = 1
        private const val VIEW_TYPE_SUBMISSION_RECEIVED_STUDENT: Int = 5
        private const val VIEW_TYPE_SHARE_SENT_STUDENT: Int = 3
        private const val VIEW_TYPE_SHARE_RECEIVED_STUDENT: Int = 7

        private const val VIEW_TYPE_REPLY_SENT_TEACHER: Int = 8
        private const val VIEW_TYPE_REPLY_RECEIVED_TEACHER: Int = 12
        private const val VIEW_TYPE_SUBMISSION_SENT_TEACHER: Int = 9
        private const val VIEW_TYPE_SUBMISSION_RECEIVED_TEACHER: Int = 13
        private const val VIEW_TYPE_ASSIGNMENT_SENT_TEACHER: Int = 10
        private const val VIEW_TYPE_ASSIGNMENT_RECEIVED_TEACHER: Int = 14
        private const val VIEW_TYPE_SHARE_SENT_TEACHER: Int = 11
        private const val VIEW_TYPE_SHARE_RECEIVED_TEACHER: Int = 15

        private const val COM_DIRECTION_SEND: Int = 0x00
        private const val COM_DIRECTION_RECEIVE: Int = 0x04

        private const val USER_TYPE_STUDENT: Int = 0x00
        private const val USER_TYPE_TEACHER: Int = 0x08

        private const val ENTRY_TYPE_REPLY: Int = 0x00
        private const val ENTRY_TYPE_SUBMISSION: Int = 0x01
        private const val ENTRY_TYPE_ASSIGNMENT: Int = 0x02
        private const val ENTRY_TYPE_SHARE: Int = 0x03

        internal val COURSE_ID_TAG = createTag("course_id")
        internal val COUNT_TAG = createTag("count")
        internal val BEFORE_TAG = createTag("before")
        internal val AFTER_TAG = createTag("after")
        private val SOURCE_TAG = createTag("source")

        /**
         * The bundle holds only the course id; refresh reuses it, so it must stay free of paging
         * keys.
         */
        fun newInstance(courseId: Long) =
                TimelineOnApi12Fragment().apply {
                    arguments = Bundle(1).apply {
                        putLong(COURSE_ID_TAG, courseId)
                    }
                }
    }
}
