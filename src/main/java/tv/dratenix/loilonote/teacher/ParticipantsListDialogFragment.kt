/*
 * Shows a dialog listing a course's participants and each one's status, with a count of how many
 * have the GOOD status. The course travels in the fragment arguments to a loader, which asks the
 * user session for the status list. Each successful result refills the adapter, updates the count
 * and schedules the next load 5000 ms later, so the list polls while the dialog is resumed.
 * Between polls, UserStatusChangedEvent messages from the app bus patch single rows. The adapter's
 * list and the fetched user group code are saved in instance state and restored in onCreate.
 */
package tv.dratenix.loilonote.teacher

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.Loader
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatDialogFragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.otto.Subscribe
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.UserStatusChangedEvent
import tv.dratenix.loilonote.ui.GridRecyclerView
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.getViewSize
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader

/**
 * Implements OnCompletedListener so a child GetUserGroupCodeDialogFragment can hand back the
 * fetched code.
 */
class ParticipantsListDialogFragment : AppCompatDialogFragment(), GetUserGroupCodeDialogFragment.OnCompletedListener {
    companion object {
        @JvmStatic
        private val COURSE_TAG = createTag("course")

        @JvmStatic
        private val USER_GROUP_CODE_TAG = createTag("user_group_code")

        @JvmStatic
        private val STATUS_TAG = createTag("status")

        /**
         * The bundle is built with Course's class loader so the parcelable can be read back; the
         * same arguments are later passed as loader args.
         */
        fun newInstance(course: Course): ParticipantsListDialogFragment {
            return ParticipantsListDialogFragment().apply {
                arguments = Bundle(Course::class.java.classLoader).apply {
                    putParcelable(COURSE_TAG, course)
                }
            }
        }
    }

    /**
     * Created in onCreate rather than with the view, so its list survives the view being destroyed
     * and rebuilt.
     */
    internal var adapter: RecyclerAdapter? = null
    private var countText: TextView? = null
    private var course: Course? = null
    private var recyclerView: GridRecyclerView? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Null until the first fetch succeeds; after that the button shows the code directly instead
     * of fetching it again.
     */
    private var userGroupCode: String? = null

    /**
     * Every load uses loader id 0, so the restarts from swipe, resume, activity creation and the
     * delayed poll all replace one another.
     */
    private val loaderCallbacks = object :PromiseLoaderCallbacks<ArrayList<UserInfo>> {
        override fun onLoadFinished(loader: Loader<Result<ArrayList<UserInfo>>>, data: Result<ArrayList<UserInfo>>?) {
            // The result is handled in a later UI post; anything that arrives while the fragment
            // is not resumed is dropped, and onResume starts loading again.
            postOnUi {
                if (!isResumed || data == null || data.cancelToken.isCanceled) {
                    return@postOnUi
                }
                // On failure the spinner stops and the error goes to the bus, but no next poll is
                // scheduled; loading resumes only on a swipe or the next onResume.
                data.exception?.also { exception ->
                    swipeRefreshLayout?.isRefreshing = false
                    getDrateNixApp(this@ParticipantsListDialogFragment)?.busPost(ExceptionEvent(exception))
                } ?: run {
                    val value = data.value
                    swipeRefreshLayout?.isRefreshing = false
                    adapter?.load(value)
                    updateCountUi()
                    // Poll again after a delay unless another load is already running
                    if (!loaderManager.hasRunningLoaders()) {
                        // The state is checked again when the delay ends, because a swipe refresh
                        // may have started a load in the meantime.
                        postOnUiWithCancel({
                            if (isResumed && !loaderManager.hasRunningLoaders()) {
                                loaderManager.restartLoader(0, arguments, this)
                            }
                        }, 5000L)
                    }
                }
            }
        }

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<ArrayList<UserInfo>>> {
            return createPromiseLoader(context) {
                // A missing course becomes a failed promise with a NullPointerException instead of
                // being thrown.
                val course: Course = args?.getParcelable(COURSE_TAG) ?: return@createPromiseLoader promiseFail(NullPointerException())
                // With no user session, the load fails with SignedOutException.
                getDrateNixApp(it.context).userSession?.promiseListUserStatus(course.id, true) ?: promiseFail(SignedOutException())
            }
        }

        override fun onLoaderReset(loader: Loader<Result<ArrayList<UserInfo>>>) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog)
        setCancelable(true)

        course = arguments?.getParcelable(COURSE_TAG)
        // Restores the saved list if there is one, otherwise starts empty; the list stays empty
        // until the first load finishes.
        adapter = RecyclerAdapter(requireContext(), savedInstanceState?.getParcelableArrayList(STATUS_TAG) ?: arrayListOf())

        // The code is written only when it was non-null, so its key may be absent.
        if (savedInstanceState != null && savedInstanceState.containsKey(USER_GROUP_CODE_TAG)) {
            userGroupCode = savedInstanceState.getString(USER_GROUP_CODE_TAG)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        userGroupCode?.also { outState.putString(USER_GROUP_CODE_TAG, it) }
        // The adapter's live list is saved as is, so a recreated dialog shows the last known
        // statuses before its first load completes.
        adapter?.list?.also { outState.putParcelableArrayList(STATUS_TAG, it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_participants_list, container, false)

        // Safe casts leave these fields null if the layout lacks a view or has a different type;
        // later uses are all null-safe.
        countText = view.findViewById<View>(R.id.participants_list_count_text) as? TextView

        swipeRefreshLayout = view.findViewById<View>(R.id.participants_list_swipe_refresh_layout) as? SwipeRefreshLayout

        recyclerView = view.findViewById<View>(R.id.participants_list_recycler_view) as? GridRecyclerView
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(ItemDecoration(requireContext()))

        swipeRefreshLayout?.setOnRefreshListener {
            if (isResumed) {
                loaderManager.restartLoader(0, arguments, loaderCallbacks)
            }
        }

        // Taps are ignored unless the fragment is resumed and ClickBacklash.accept() allows them.
        view.findViewById<View>(R.id.participants_list_close_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                dismissAllowingStateLoss()
            }
        }

        view.findViewById<View>(R.id.participants_list_user_group_code_button)?.setOnClickListener {
            if (!isResumed || !ClickBacklash.accept()) {
                return@setOnClickListener
            }

            val course = course ?: return@setOnClickListener

            // First tap: the fetch dialog opens, and its result arrives in
            // onGetUserGroupCodeSucceeded. Later taps: the cached code is shown directly.
            val userGroupCode = userGroupCode
            if (userGroupCode == null) {
                GetUserGroupCodeDialogFragment.newInstance(course.userGroupId).show(childFragmentManager, null)
            } else {
                ShowUserGroupCodeDialogFragment.newInstance(course, userGroupCode).show(childFragmentManager, null)
            }
        }

        // Shows the count for a restored list right away, before any load.
        updateCountUi()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If no view size is available, this returns before the layout is set and before the first
        // load. In that case polling starts when the fragment resumes.
        val viewSize = (context ?: return).getViewSize()

        // Width comes from getViewSize; height fills the window.
        dialog.window?.setLayout(viewSize.x, ViewGroup.LayoutParams.MATCH_PARENT)

        loaderManager.restartLoader(0, arguments, loaderCallbacks)
    }

    override fun onResume() {
        super.onResume()

        // Results and delayed polls are dropped while paused, so polling is started again here
        // unless a load is already running.
        if (!loaderManager.hasRunningLoaders()) {
            loaderManager.restartLoader(0, arguments, loaderCallbacks)
        }
    }

    override fun onStart() {
        super.onStart()

        // Registered only between onStart and onStop; status events sent outside that window are
        // missed, and the next poll brings the list up to date.
        getDrateNixApp(this)?.busRegister(this)
    }

    override fun onStop() {
        super.onStop()

        getDrateNixApp(this)?.busUnregister(this)
    }

    override fun onGetUserGroupCodeSucceeded(userGroupCode: String) {
        // Cached, so later taps on the button skip the fetch.
        this.userGroupCode = userGroupCode

        val course = course ?: return
        ShowUserGroupCodeDialogFragment.newInstance(course, userGroupCode).show(childFragmentManager, null)
    }

    /**
     * Shows "available / total" for the rows, for example "3 / 5" when 3 of 5 users are GOOD; it
     * is hidden when there is no adapter or the list is empty.
     */
    @SuppressLint("SetTextI18n")
    fun updateCountUi() {
        val adapter = adapter ?: run {
            countText?.visibility = View.GONE
            return
        }

        val itemCount = adapter.itemCount
        if (itemCount <= 0) {
            countText?.visibility = View.GONE
            return
        }

        countText?.visibility = View.VISIBLE
        countText?.text = "${adapter.availableCount} / $itemCount"
    }

    @Subscribe
    fun onUserStatusChanged(event: UserStatusChangedEvent) {
        // Handled on the UI thread; events for other courses, or that arrive after the fragment is
        // detached, are ignored.
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }

            val course = course ?: return@runOnUi
            if (course.id != event.courseId) {
                return@runOnUi
            }

            adapter?.update(event.userInfo)
            updateCountUi()
        }
    }

    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Owns the mutable list that is displayed; the fragment also saves this list instance into
     * instance state.
     */
    internal class RecyclerAdapter (val context: Context, val list: ArrayList<UserInfo>) : RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun getItemCount(): Int = list.size

        /**
         * Counts only GOOD users; every other status counts toward the total only.
         */
        val availableCount: Int get() = list.count { it.status == UserStatus.GOOD }

        /**
         * The item id is the user's id, not the row position.
         */
        override fun getItemId(position: Int): Long {
            return list[position].user.id
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(inflater.inflate(R.layout.layout_user_status_cell, parent, false))
        }

        /**
         * LOGGED_OUT and IS_CLIENT_BACKGROUND share the "absent" text; any status not listed gets
         * empty text.
         */
        private fun userStatusToString(userStatus: UserStatus): String {
            return when (userStatus) {
                UserStatus.GOOD -> context.getString(R.string.user_status_good)
                UserStatus.INVALID_COURSE -> context.getString(R.string.user_status_other_subject)
                UserStatus.NO_COURSE -> context.getString(R.string.user_status_choosing_subject)
                UserStatus.LOGGED_OUT, UserStatus.IS_CLIENT_BACKGROUND -> context.getString(R.string.user_status_absent)
                else -> ""
            }
        }

        /**
         * INVALID_COURSE and the absent statuses share the same light red, NO_COURSE is light
         * yellow, and GOOD and unlisted statuses are white.
         */
        private fun userStatusToColor(userStatus: UserStatus): Int {
            return when (userStatus) {
                UserStatus.GOOD -> Color.WHITE
                UserStatus.INVALID_COURSE -> Color.argb(255, 255, 128, 128)
                UserStatus.NO_COURSE -> Color.argb(255, 255, 255, 128)
                UserStatus.LOGGED_OUT, UserStatus.IS_CLIENT_BACKGROUND -> Color.argb(255, 255, 128, 128)
                else -> Color.WHITE
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val userInfo = list[position]

            (holder.itemView.findViewById<View>(R.id.user_status_cell_user_name) as? TextView)?.apply {
                text = userInfo.user.name
            }

            (holder.itemView.findViewById<View>(R.id.user_status_cell_user_status) as? TextView)?.apply {
                text = userStatusToString(userInfo.status)
            }

            holder.itemView.setBackgroundColor(userStatusToColor(userInfo.status))
        }

        /**
         * Teachers come first, and isTeacher null counts as not a teacher. Ties are ordered by
         * signInId, with nulls first and then ascending. For example: teacher "z", then student
         * null, then student "a".
         */
        private fun sortList() {
            list.sortWith(Comparator { a, b ->
                val aIsTeacher = a.user.isTeacher
                val bIsTeacher = b.user.isTeacher
                if (aIsTeacher == true && bIsTeacher != true) {
                    return@Comparator -1
                } else if (aIsTeacher != true && bIsTeacher == true) {
                    return@Comparator 1
                }

                val lhs: String? = a.user.signInId
                val rhs: String? = b.user.signInId

                when {
                    lhs == null && rhs == null -> 0
                    lhs == null -> -1
                    rhs == null -> 1
                    else -> lhs.compareTo(rhs)
                }
            })
        }

        /**
         * Replaces the whole list with the loader result, then sorts and fully rebinds.
         */
        fun load(userInfoList: List<UserInfo>) {
            list.clear()
            list.addAll(userInfoList)

            sortList()

            notifyDataSetChanged()
        }

        /**
         * For a user already in the list, only the status is copied onto the existing entry; this
         * needs no re-sort because the sort keys don't include status. An unknown user is appended
         * and the list is re-sorted.
         */
        fun update(userInfo: UserInfo) {
            list.firstOrNull { it.user.id == userInfo.user.id }?.apply {
                status = userInfo.status
            } ?: run {
                list.add(userInfo)
                sortList()
            }

            notifyDataSetChanged()
        }
    }

    /**
     * Sets zero offsets and draws each visible cell's bottom and right edges on top of it, which
     * makes grid lines between cells.
     */
    class ItemDecoration(val context: Context) : RecyclerView.ItemDecoration() {
        private val dividerPaint: Paint = Paint().apply {
            isAntiAlias = true
            color = ContextCompat.getColor(context, R.color.simple_list_view_divider)
            strokeWidth = context.resources.getDimension(R.dimen.divider)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            outRect.set(0, 0, 0, 0)
        }

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Draws nothing unless the layout manager is a GridLayoutManager.
            val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            for (i in first..last) {
                // Positions without a bound ViewHolder of this type are skipped.
                val viewHolder = parent.findViewHolderForAdapterPosition(i) as? ViewHolder ?: continue
                val view = viewHolder.itemView
                c.drawLine(view.left.toFloat(), view.bottom.toFloat(), view.right.toFloat(), view.bottom.toFloat(), dividerPaint)
                c.drawLine(view.right.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat(), dividerPaint)
            }
        }
    }
}
