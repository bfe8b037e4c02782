/*
 * Shows a dialog for choosing which course members should receive dropped clips, then reports the
 * chosen user ids or a cancel to the parent fragment or activity that implements
 * OnQuerySendToListener. Member lists arrive through the result LiveData of
 * QuerySendToDialogViewModel; each result is filtered and handed to RecyclerAdapter, which stores
 * the rows in a ViewSource with a select-all toggle row at position 0. Checked ids live in the
 * adapter's set, are seeded from saved state and the session's send-users cache, and are trimmed
 * to the current members on every load. Course-info and user-status bus events trigger reloads,
 * and status changes are debounced through a cancellable delayed post. RecyclerViewDecoration
 * reads flags that binding sets on each ViewHolder to space rows and draw section headers and the
 * toggle's border.
 */
package tv.dratenix.loilonote.desktop

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.loilonote.model.CourseInfoNotLoadedException
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.UserStatusChangedEvent
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.concat
import tv.dratenix.loilonote.util.getViewSize
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.loilonote.view_models.QuerySendToDialogViewModel
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.runOnUi

/**
 * Setup runs in lifecycle order: onCreate reads the arguments and ViewSource, onCreateView builds
 * the views and adapter, and onActivityCreated sizes the window and starts the first load.
 */
class QuerySendToDialogFragment : AppCompatDialogFragment() {

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var sendButton: Button? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: RecyclerAdapter? = null
    private var itemDecoration: RecyclerViewDecoration? = null
    private var viewModel: QuerySendToDialogViewModel? = null
    /**
     * Set from the arguments written by newInstance; while it is null, the listener callbacks for
     * submit and cancel are skipped.
     */
    private var clips: DesktopView.DroppedClips? = null
    /**
     * A restored ViewSource carries only its isLoading flag, so its user rows stay empty until the
     * next result is loaded.
     */
    private var source: ViewSource? = null
    /**
     * Counts user-status changes since the last reload; reload() resets it to 0, so a pending
     * delayed callback that runs afterwards does nothing.
     */
    private var changeCount: Int = 0
    /**
     * Handle of the pending delayed reload; it is cancelled whenever a newer status change or an
     * actual reload happens.
     */
    private var delayHandle: Cancellable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog)
        val args = arguments
        clips = args?.getParcelable(CLIPS_TAG)
        source = savedInstanceState?.getParcelable(SOURCE_TAG) ?: ViewSource()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_query_send_to, container, false)

        sendButton = view.findViewById<View>(R.id.query_send_to_send_button) as? Button
        // Stays disabled until updateSendButtonState sees at least one checked id after loading
        // has finished.
        sendButton?.isEnabled = false
        sendButton?.text = getString(R.string.send)

        swipeRefreshLayout = view.findViewById<View>(R.id.query_send_to_swipe_refresh_layout) as? SwipeRefreshLayout

        recyclerView = view.findViewById<View>(R.id.query_send_to_recycler_view) as? RecyclerView
        layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        adapter = source?.let { RecyclerAdapter(it) }
        // Ids restored from saved state go into the same set as the session cache ids added below,
        // so both sources merge and duplicates collapse.
        savedInstanceState?.getLongArray(CHECKED_ITEMS_TAG)?.let { adapter?.checkedItems?.addAll(it.toList()) }
        recyclerView?.adapter = adapter
        itemDecoration = RecyclerViewDecoration(requireContext())
        itemDecoration?.let { recyclerView?.addItemDecoration(it) }

        // Pull-to-refresh is ignored unless the fragment is resumed.
        swipeRefreshLayout?.setOnRefreshListener {
            if (!isResumed) {
                return@setOnRefreshListener
            }
            reload()
        }

        view.findViewById<View>(R.id.query_send_to_cancel_button)?.setOnClickListener {
            if (!isResumed || !ClickBacklash.accept()) {
                return@setOnClickListener
            }
            // The listener is looked up before dismissing, preferring the parent fragment over the
            // activity; when neither implements the interface, nothing is notified.
            val listener = parentFragment as? OnQuerySendToListener ?: activity as? OnQuerySendToListener
            dismissAllowingStateLoss()
            clips?.let { clips ->
                listener?.onQuerySendToCanceled(clips)
            }
        }

        sendButton?.setOnClickListener {
            if (!isResumed || !ClickBacklash.accept()) {
                return@setOnClickListener
            }
            // sendTo is empty rather than null while the source is loading, so this return only
            // triggers when no adapter exists.
            val sendTo = adapter?.sendTo ?: return@setOnClickListener
            val listener = parentFragment as? OnQuerySendToListener ?: activity as? OnQuerySendToListener
            dismissAllowingStateLoss()
            clips?.let { clips ->
                listener?.onQuerySendToSubmitted(clips, sendTo)
            }
        }

        // Ids previously cached for the current course are pre-checked, each converted with
        // toLong() to match the adapter's id type.
        getDrateNixApp(this)?.userSession?.let { session ->
            session.courseChannel?.courseId?.let { courseId ->
                session.sendUsersCache[courseId]?.let { users ->
                    users.forEach {
                        adapter?.checkedItems?.add(it.toLong())
                    }
                }
            }
        }

        return view
    }

    /**
     * Reached by a back press, because onActivityCreated makes the dialog cancelable but turns off
     * cancelling by an outside touch.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        clips?.let { clips ->
            val listener = parentFragment as? OnQuerySendToListener ?: activity as? OnQuerySendToListener
            listener?.onQuerySendToCanceled(clips)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context = context ?: return
        val source = source ?: return
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)

        val viewSize = context.getViewSize()
        val dialogMaxWidth = resources.getDimensionPixelSize(R.dimen.dialog_max_width)
        // The dialog is as wide as the view but capped by the dimension, for example a view width
        // of 1200 with a maximum of 900 gives 900, and a width of 600 gives 600.
        val dialogWidth = Math.min(viewSize.x, dialogMaxWidth)
        dialog?.window?.setLayout(dialogWidth, WindowManager.LayoutParams.MATCH_PARENT)

        // Marks loading so that sendToCount and sendTo report nothing until the first result
        // arrives.
        source.notifyStartLoading()
        // ViewModelProviders.of(this) scopes the model to this fragment, so it outlives
        // configuration changes while the fragment's views are recreated.
        viewModel = ViewModelProviders.of(this)[QuerySendToDialogViewModel::class.java]
        viewModel?.result?.observe(this, Observer { result ->
            if (result == null) {
                return@Observer
            }
            // The observed value is re-posted to the UI queue and only applied while started.
            // Results whose cancel token was cancelled, for example by reset() or a newer reload,
            // are ignored.
            postOnUi {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    if (result.cancelToken.isCanceled) {
                        return@postOnUi
                    }
                    result.exception?.let { ex ->
                        when (ex) {
                            is CourseInfoNotLoadedException -> {
                                // Do nothing
                            }
                            else -> {
                                // Any other failure ends loading, refreshes the button from the
                                // checked ids, and posts an ExceptionEvent on the app bus.
                                swipeRefreshLayout?.setRefreshing(false)
                                source?.notifyLoadFinished()
                                updateSendButtonState()
                                getDrateNixApp(this)?.busPost(ExceptionEvent(ex))
                            }
                        }
                        return@postOnUi
                    }
                    result.value.let { members ->
                        val you = members.you
                        // The current user is removed from every list, so a user never appears as
                        // their own recipient.
                        val teachers = members.teachers.filter { user -> user.id != you.userId }
                        val temporaryTeachers = members.temporaryTeachers.filter { user -> user.id != you.userId }
                        // Students are listed only for a teacher or when the tunnel is enabled;
                        // otherwise the list is empty, so the students section vanishes and load()
                        // drops any checked student ids.
                        val students = (if (you.isTeacher || members.isTunnelEnabled()) {
                            members.students.filter { user -> user.id != you.userId }
                        } else {
                            listOf<UserTag>()
                        })

                        // Loading is marked finished before load() so that the button update
                        // inside load() counts the checked ids instead of reporting 0.
                        source?.notifyLoadFinished()
                        // Teachers and temporary teachers form a single section that comes before
                        // the students section.
                        adapter?.load(teachers.concat(temporaryTeachers), students)
                        swipeRefreshLayout?.setRefreshing(false)
                    }
                }
            }
        })
        viewModel?.loadCurrentCourseMemberList()
    }

    override fun onStart() {
        super.onStart()
        // The fragment is on the bus only between start and stop, and the handlers below also
        // check isResumed before acting.
        getDrateNixApp(this)?.busRegister(this)
    }

    override fun onStop() {
        super.onStop()
        getDrateNixApp(this)?.busUnregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view references are cleared so the fragment does not hold the destroyed hierarchy;
        // the checked set is lost together with the adapter.
        itemDecoration?.let { recyclerView?.removeItemDecoration(it) }
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        adapter = null
        itemDecoration = null
        layoutManager = null
        swipeRefreshLayout = null
        sendButton = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The source is saved only together with the checked ids, that is, only while an adapter
        // exists.
        adapter?.checkedItems?.toLongArray()?.let { ids ->
            outState.putLongArray(CHECKED_ITEMS_TAG, ids)
            outState.putParcelable(SOURCE_TAG, source)
        }
    }

    /**
     * With 3 checked ids after loading, the button is enabled and shows the count format filled
     * with 3; with 0, or while loading, it is disabled with the plain label.
     */
    private fun updateSendButtonState() {
        adapter?.sendToCount?.let { count ->
            if (count > 0) {
                sendButton?.isEnabled = true
                sendButton?.text = getString(R.string.send_and_count_format, count)
            } else {
                sendButton?.isEnabled = false
                sendButton?.text = getString(R.string.send)
            }
        }
    }

    @Subscribe
    fun onCourseInfoEvent(e: CourseInfoEvent) {
        // Only LOAD and TUNNEL_ENABLE reload, because these can change which members are listed;
        // other actions are ignored.
        if (e.action == CourseInfoEvent.Action.LOAD || e.action == CourseInfoEvent.Action.TUNNEL_ENABLE) {
            runOnUi {
                if (!isResumed) {
                    return@runOnUi
                }
                val session = getDrateNixApp(this)?.userSession ?: return@runOnUi
                val courseChannel = session.courseChannel ?: return@runOnUi
                // Events for any course other than the session's current course are ignored.
                if (courseChannel.courseId != e.courseId) {
                    return@runOnUi
                }
                reload()
            }
        }
    }

    @Subscribe
    fun onUserStatusChanged(e: UserStatusChangedEvent) {
        runOnUi {
            if (!isResumed) {
                return@runOnUi
            }
            val session = getDrateNixApp(this)?.userSession ?: return@runOnUi
            val courseChannel = session.courseChannel ?: return@runOnUi
            if (courseChannel.courseId != e.courseId) {
                return@runOnUi
            }
            // Each of these statuses resets the view model and schedules a reload; any other
            // status leaves the list as it is.
            when (e.userInfo.status) {
                UserStatus.GOOD,
                UserStatus.NO_COURSE,
                UserStatus.INVALID_COURSE,
                UserStatus.LOGGED_OUT -> {
                    viewModel?.reset()
                    // Debounce: each change cancels the previous delayed task and posts a new one
                    // with a delay of 1000, so three changes in quick succession lead to a single
                    // reload.
                    changeCount += 1
                    val currentChange = changeCount
                    delayHandle?.cancel()
                    delayHandle = postOnUiWithCancel({
                        // A changeCount of 0 means that reload() has already run since the task
                        // was posted.
                        if (!isResumed || changeCount <= 0) {
                            return@postOnUiWithCancel
                        }
                        reload()
                    }, 1000)
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Cancels any pending debounced reload and clears the counter before requesting a fresh member
     * list.
     */
    private fun reload() {
        delayHandle?.cancel()
        delayHandle = null
        changeCount = 0
        source?.notifyStartLoading()
        // Because the source is now loading, this disables the button and shows the plain label.
        updateSendButtonState()
        viewModel?.reloadCurrentCourseMemberList()
    }

    /**
     * Binding writes these fields, and RecyclerViewDecoration reads them to decide spacing and
     * drawing.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * True for the toggle row and for the first row of each section; these are the only rows
         * that get top spacing and drawn decorations.
         */
        var hasOffset = false
        var sectionTitle: String? = null
        var cellType: CellType = CellType.CELL_TYPE_NORMAL_ITEM
        var isLastItem: Boolean = false

        enum class CellType {
            CELL_TYPE_NORMAL_ITEM,
            CELL_TYPE_REMARKABLE_BUTTON,
        }
    }

    /**
     * Position 0 is the toggle row, and positions 1 to n map to source.users at index position -
     * 1.
     */
    private inner class RecyclerAdapter(val source: ViewSource): RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        /**
         * Can hold ids that are not in the current list, for example cached or restored ids before
         * the first load, until load() intersects them with the members.
         */
        var checkedItems: MutableSet<Long> = mutableSetOf()

        val sendToCount: Int
            get() = if (source.isLoading) 0 else checkedItems.size

        val sendTo: List<Long>
            get() = if (source.isLoading) listOf() else checkedItems.toList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.layout_simple_list_cell, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The last position is size - 1, for example 3 users give size 4 and position 3 is
            // last.
            holder.isLastItem = position >= (source.size - 1)
            if (source.isToggleSelection(position)) {
                holder.hasOffset = true
                holder.cellType = ViewHolder.CellType.CELL_TYPE_REMARKABLE_BUTTON
                val cell = holder.itemView as SimpleListCell
                cell.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                cell.cellStyle = SimpleListCell.CellStyle.REMARKABLE
                // Shows select-all when fewer ids are checked than there are users; with an empty
                // list and any checked ids left over, it shows deselect-all.
                if (checkedItems.size < source.userCount) {
                    cell.text = getString(R.string.select_all)
                } else {
                    cell.text = getString(R.string.deselect_all)
                }
                cell.setOnClickListener {
                    if (!isResumed) {
                        return@setOnClickListener
                    }
                    // The toggle checks every listed user or clears the whole set, then rebinds
                    // all rows so their checked state matches.
                    if (checkedItems.size < source.userCount) {
                        source.users.forEach { cell ->
                            checkedItems.add(cell.user.id)
                        }
                        cell.text = getString(R.string.deselect_all)
                    } else {
                        checkedItems.clear()
                        cell.text = getString(R.string.select_all)
                    }
                    updateSendButtonState()
                    notifyDataSetChanged()
                }
            } else {
                val userItem = source.getUserListItem(position)
                // sectionTitle is set only on section-first rows, and since hasOffset matches that
                // flag here, the decoration never draws a stale title left on a recycled holder.
                holder.hasOffset = userItem.isSectionFirst
                holder.cellType = ViewHolder.CellType.CELL_TYPE_NORMAL_ITEM
                if (userItem.isSectionFirst) {
                    // The header is picked from the section's first user alone, so the merged
                    // teachers and temporary teachers section takes its label from whichever comes
                    // first.
                    if (userItem.user.isTeacher == true) {
                        holder.sectionTitle = getString(R.string.teachers)
                    } else {
                        holder.sectionTitle = getString(R.string.students)
                    }
                }
                val cell = holder.itemView as SimpleListCell
                cell.cellStyle = SimpleListCell.CellStyle.NORMAL
                cell.text = userItem.user.name

                if (checkedItems.contains(userItem.user.id)) {
                    cell.isChecked = true
                    cell.backgroundStyle = SimpleListCell.BackgroundStyle.GREEN
                } else {
                    cell.isChecked = false
                    cell.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                }
                cell.setOnClickListener {
                    // remove returns true when the id was present, so this single call decides
                    // whether the tap unchecks or checks the row.
                    if (checkedItems.remove(userItem.user.id)) {
                        cell.isChecked = false
                        cell.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                    } else {
                        checkedItems.add(userItem.user.id)
                        cell.isChecked = true
                        cell.backgroundStyle = SimpleListCell.BackgroundStyle.GREEN
                    }
                    updateSendButtonState()
                }
            }
        }

        override fun getItemCount(): Int {
            return source.size
        }

        /**
         * Both view types inflate the same cell layout; the type only keeps the toggle row apart
         * from user rows for recycling.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                source.isToggleSelection(position) -> VIEW_TYPE_TOGGLE_SELECTION
                else -> VIEW_TYPE_CELL
            }
        }

        /**
         * Replaces the rows and keeps only checked ids that still belong to a listed user, for
         * example checked {1, 5, 9} with new users 1, 9 and 12 leaves {1, 9}.
         */
        fun load(teachers: List<UserTag>, students: List<UserTag>) {
            source.reset(teachers, students)
            val intersection = checkedItems.intersect(source.users.map(UserListItem::user).map(UserTag::id))
            checkedItems = mutableSetOf(*intersection.toTypedArray())
            updateSendButtonState()
            notifyDataSetChanged()
        }
    }

    /**
     * Parcels the user and then the section flag, and createFromParcel reads them back in that
     * same order.
     */
    class UserListItem: Parcelable {
        val user: UserTag
        var isSectionFirst: Boolean

        constructor(user: UserTag, isSectionFirst: Boolean) {
            this.user = user
            this.isSectionFirst = isSectionFirst
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeParcelable(user, flags)
            dest?.writeBoolean(isSectionFirst)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UserListItem> = object : Parcelable.Creator<UserListItem> {
                override fun createFromParcel(source: Parcel?): UserListItem? {
                    source ?: return null
                    // A missing user in the parcel yields a null item instead of an item without a
                    // user.
                    val user = source.readParcelable<UserTag?>(UserTag::class.java.classLoader) ?: return null
                    val isSectionFirst = source.readBoolean()
                    return UserListItem(user, isSectionFirst)
                }

                override fun newArray(size: Int): Array<UserListItem?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Holds the user rows and the loading flag; size counts the extra toggle row, so an empty list
     * still has size 1.
     */
    class ViewSource: Parcelable {
        val users = arrayListOf<UserListItem>()
        var isLoading: Boolean

        val size: Int
            get() = users.size + 1
        val userCount: Int
            get() = users.size

        /**
         * Only position 0 is the toggle row.
         */
        fun isToggleSelection(position: Int): Boolean {
            return when (position) {
                0 -> true
                else -> false
            }
        }

        fun getUserListItem(position: Int): UserListItem {
            return users[position - 1]
        }

        /**
         * The first entry of each non-empty list starts a section, for example 2 teachers and 3
         * students mark users indices 0 and 2, which are adapter positions 1 and 3.
         */
        fun reset(teachers: List<UserTag>, students: List<UserTag>) {
            this.users.clear()
            teachers.forEachIndexed { index, user ->
                this.users.add(UserListItem(user, index == 0))
            }
            students.forEachIndexed { index, user ->
                this.users.add(UserListItem(user, index == 0))
            }
        }

        fun notifyStartLoading() {
            isLoading = true
        }

        fun notifyLoadFinished() {
            isLoading = false
        }

        fun contain(userId: Long): Boolean {
            return this.users.any { listItem ->
                listItem.user.id == userId
            }
        }

        constructor(isLoading: Boolean = false) {
            this.isLoading = isLoading
        }

        /**
         * Only the loading flag is parcelled; the rows are rebuilt from the next view model
         * result.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeBoolean(isLoading)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ViewSource> = object : Parcelable.Creator<ViewSource> {
                override fun createFromParcel(source: Parcel?): ViewSource? {
                    source ?: return null
                    val isLoading = source.readBoolean()
                    return ViewSource(isLoading)
                }

                override fun newArray(size: Int): Array<ViewSource?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Adds top space before section-first rows and the toggle, bottom space after the last row,
     * and horizontal insets for the toggle, then draws headers and borders into that space.
     */
    private inner class RecyclerViewDecoration(context: Context): RecyclerView.ItemDecoration() {
        private val dividerPaint: Paint
        private val sectionPaint: Paint
        private val remarkableStrokePaint: Paint
        private val spaceHeight: Int
        private val remarkableHorizontalPadding: Int
        private val sectionSpaceHeight: Int
        private val sectionPaddingLeft: Int
        private val sectionPaddingBottom: Int

        init {
            dividerPaint = Paint().apply {
                isAntiAlias = true
                color = ContextCompat.getColor(context, R.color.simple_list_view_divider)
                strokeWidth = context.resources.getDimension(R.dimen.divider)
            }
            sectionPaint = Paint().apply {
                isAntiAlias = true
                textSize = context.resources.getDimension(R.dimen.list_section_text_size)
                color = ContextCompat.getColor(context, R.color.simple_list_view_section_text)
            }
            remarkableStrokePaint = Paint().apply {
                isAntiAlias = true
                color = ContextCompat.getColor(context, R.color.state_blue)
                strokeWidth = context.resources.getDimension(R.dimen.divider)
            }
            spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)
            remarkableHorizontalPadding = context.resources.getDimensionPixelSize(R.dimen.list_item_horizontal_padding)
            sectionSpaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_section_space_height)
            sectionPaddingLeft = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_left)
            sectionPaddingBottom = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_bottom)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // The rect is reset first so that values from an earlier row do not carry over to this
            // one.
            outRect.set(0, 0, 0, 0)

            val cell = parent.getChildViewHolder(view) as? ViewHolder ?: return

            // A section-first user row gets the larger section gap for its header, while the
            // toggle row gets the normal item gap.
            if (cell.hasOffset) {
                if (cell.cellType == ViewHolder.CellType.CELL_TYPE_NORMAL_ITEM) {
                    outRect.top = sectionSpaceHeight
                } else {
                    outRect.top = spaceHeight
                }
            }

            if (cell.isLastItem) {
                outRect.bottom = spaceHeight
            }

            val listCell = cell.itemView as SimpleListCell
            // Only the toggle cell is remarkable, so only it is inset on both sides.
            if (listCell.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
                outRect.right = remarkableHorizontalPadding
                outRect.left = remarkableHorizontalPadding
            }
        }

        /**
         * Draws beneath the items for each visible position that has an offset: a border around
         * the toggle cell, or a divider and a title above each section's first row.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            parent.layoutManager?.let { manager ->
                (manager as? LinearLayoutManager)?.let { linearLayoutManager ->
                    val startPosition = linearLayoutManager.findFirstVisibleItemPosition()
                    val endPosition = linearLayoutManager.findLastVisibleItemPosition()

                    (startPosition..endPosition).forEach { position ->
                        val cell = parent.findViewHolderForAdapterPosition(position) as? ViewHolder
                        if (cell == null || !cell.hasOffset) {
                            return@forEach
                        }

                        val cellData = cell.itemView as SimpleListCell
                        if (cellData.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
                            val halfStrokeWidth = remarkableStrokePaint.strokeWidth * 0.5F
                            c.drawLine(cellData.left-halfStrokeWidth, cellData.top-halfStrokeWidth,  cellData.left-halfStrokeWidth, cellData.bottom+halfStrokeWidth, remarkableStrokePaint)
                            c.drawLine(cellData.left-halfStrokeWidth, cellData.top-halfStrokeWidth, cellData.right+halfStrokeWidth, cellData.top-halfStrokeWidth, remarkableStrokePaint)
                            c.drawLine(cellData.right+halfStrokeWidth, cellData.top-halfStrokeWidth, cellData.right+halfStrokeWidth, cellData.bottom+halfStrokeWidth, remarkableStrokePaint)
                            c.drawLine(cellData.left-halfStrokeWidth, cellData.bottom+halfStrokeWidth, cellData.right+halfStrokeWidth, cellData.bottom+halfStrokeWidth, remarkableStrokePaint)
                        } else {
                            val halfStrokeWidth = dividerPaint.strokeWidth * 0.5F
                            c.drawLine(cellData.left.toFloat(), cellData.top-halfStrokeWidth, cellData.right.toFloat(), cellData.top-halfStrokeWidth, dividerPaint)
                            val title = cell.sectionTitle ?: ""
                            // The baseline sits above the row's top, raised by the font's bottom
                            // metric and the padding, so the title lands in the gap that
                            // getItemOffsets reserved.
                            c.drawText(title, cellData.left.toFloat()+sectionPaddingLeft, cellData.top-(sectionPaint.fontMetrics.bottom)-sectionPaddingBottom, sectionPaint)
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented by the parent fragment or the hosting activity, the fragment being checked
     * first; submit and cancel each run at most once per button tap, after the dialog is
     * dismissed.
     */
    interface OnQuerySendToListener {
        fun onQuerySendToSubmitted(clips: DesktopView.DroppedClips, sendTo: List<Long>)
        fun onQuerySendToCanceled(clips: DesktopView.DroppedClips)
    }

    companion object {
        private const val VIEW_TYPE_CELL = 0
        private const val VIEW_TYPE_TOGGLE_SELECTION = 1
        private val CHECKED_ITEMS_TAG = createTag(this, "checked_items")
        private val SOURCE_TAG = createTag(this, "source")
        private val CLIPS_TAG = createTag(this, "clips")

        fun newInstance(clips: DesktopView.DroppedClips): QuerySendToDialogFragment {
            val fragment = QuerySendToDialogFragment()
            // The bundle's class loader is set to DroppedClips' loader so that the parcelable can
            // be read back in onCreate.
            val args = Bundle(DesktopView.DroppedClips::class.java.classLoader)
            args.putParcelable(CLIPS_TAG, clips)
            fragment.arguments = args

            return fragment
        }
    }
}
