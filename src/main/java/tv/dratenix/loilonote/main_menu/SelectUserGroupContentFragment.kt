/*
 * Shows the user's groups in a list headed by a fixed message row and a "create new group" row,
 * and runs the dialog flows that start from those rows. Groups come from
 * SelectUserGroupContentViewModel as a Result observed on the view's lifecycle; errors are posted
 * as ExceptionEvent to the app bus and values are pushed into RecyclerAdapter. Creating goes
 * query-name dialog, create dialog, message dialog, then a new-subject page; deleting goes header
 * toggle, confirm dialog, delete dialog, then local removal; selecting goes course-list dialog,
 * then a subject page. Each create or delete sets isInvalidated, which is saved with the instance
 * state so a recreated fragment calls reloadListUserGroup instead of loadListUserGroup. ViewHolder
 * carries spacing flags set during binding that ItemDecoration reads to add gaps, dividers and
 * outlines.
 */
package tv.dratenix.loilonote.main_menu

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.core.SimplePageHeaderFragment
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.SelectUserGroupContentViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

/**
 * Each listener method below continues one of the create, delete or select flows; every handler
 * that opens a dialog or a page first returns early unless the fragment is resumed.
 */
class SelectUserGroupContentFragment : Fragment(),
        QueryNewGroupNameDialogFragment.OnQueryGroupNameListener,
        CreateNewUserGroupDialogFragment.OnCompletedListener,
        SelectUserGroupToDeleteHeaderFragment.OnInteractionListener,
        DeleteUserGroupDialogFragment.OnCompletedListener,
        MessageDialogFragment.OnDismissedListener,
        ConfirmDialogFragment.OnConfirmedListener,
        ListNotOwnCoursesDialogFragment.OnCompletedListener {

    /**
     * Rows are laid out as message at position 0, new-group at position 1, and group i at position
     * i + STATIC_ITEM_COUNT, so position 4 shows userGroups[2]. The two CODE_ values tell the
     * shared confirm and message dialog callbacks which flow they belong to.
     */
    companion object {
        private const val VIEW_TYPE_MESSAGE = 1
        private const val VIEW_TYPE_NEW_GROUP = 2
        private const val VIEW_TYPE_CELL = 3
        private const val STATIC_ITEM_COUNT = 2
        private const val STATIC_MESSAGE_POSITION = 0
        private const val STATIC_NEW_USER_GROUP_POSITION = 1
        private const val CODE_USER_GROUP_DELETING = 0x0001
        private const val CODE_USER_GROUP_CREATED = 0x0002
        /**
         * Both tags serve as Bundle keys, one for the saved flag and one for the group carried
         * through dialog transit bundles.
         */
        private val IS_INVALIDATED_TAG = tv.dratenix.loilonote.createTag(Companion, "is_invalidate")
        private val USER_GROUP_TAG = tv.dratenix.loilonote.createTag(Companion, "user_group")
    }

    private var recyclerView: RecyclerView? = null
    private var itemDecoration: ItemDecoration? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    internal var adapter: RecyclerAdapter? = null
    private var viewModel: SelectUserGroupContentViewModel? = null
    /**
     * Becomes true after a group is created or deleted, so that the next load after recreation
     * asks the view model for a reload.
     */
    private var isInvalidated = false
    /**
     * Null when the parent is not a PageHostFragment, in which case navigation and the
     * content-order adjustment silently do nothing.
     */
    private val pageHostFragment: PageHostFragment? get() = parentFragment as? PageHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh fragment has no saved state, so the flag starts false.
        isInvalidated = savedInstanceState?.getBoolean(IS_INVALIDATED_TAG) ?: false
        // The adapter is built in onCreate rather than onCreateView, so the loaded groups outlive
        // a destroyed view while the fragment sits on the back stack; onDestroyView only detaches
        // it.
        adapter = RecyclerAdapter().apply {
            // Showing a dialog commits a fragment transaction, which throws once state has been
            // saved, hence the isResumed guard in each callback.
            onNewGroupRequested = {
                if (isResumed) {
                    QueryNewGroupNameDialogFragment().show(childFragmentManager, null)
                }
            }
            onGroupSelected = {
                if (isResumed) {
                    ListNotOwnCoursesDialogFragment.newInstance(it).show(childFragmentManager, null)
                }
            }
            onGroupDeleteRequested = {
                if (isResumed) {
                    // The bundle gets the UserGroupTag class loader so the parcelable can be read
                    // back when onConfirmDialogConfirmed receives this transit bundle.
                    val transit = Bundle(UserGroupTag::class.java.classLoader).apply {
                        putParcelable(USER_GROUP_TAG, it)
                    }
                    val description = getString(R.string.delete_this_group)
                    ConfirmDialogFragment
                            .newInstance(CODE_USER_GROUP_DELETING, description, it.name, transit)
                            .show(childFragmentManager, null)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_select_user_group_content, container, false)

        // The as? casts leave the fields null if the layout lacks these views, and every later use
        // is null-safe.
        swipeRefreshLayout = view.findViewById<View>(R.id.select_user_group_content_swipe_refresh_layout) as? SwipeRefreshLayout
        recyclerView = view.findViewById<View>(R.id.select_user_group_content_recycler_view) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // The decoration is kept in a field so onDestroyView can remove exactly this instance;
        // requireContext throws if the fragment is not attached.
        itemDecoration = ItemDecoration(requireContext()).also {
            recyclerView?.addItemDecoration(it)
        }
        recyclerView?.adapter = adapter
        // Pull-to-refresh forces a reload; the spinner is cleared by the result observer on both
        // success and error.
        swipeRefreshLayout?.setOnRefreshListener {
            viewModel?.reloadListUserGroup()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment, and observing with viewLifecycleOwner drops
        // the observer when the view is destroyed, so a new view does not stack a second observer.
        viewModel = ViewModelProviders.of(this).get(SelectUserGroupContentViewModel::class.java)
        viewModel?.result?.observe(viewLifecycleOwner, object : Observer<Result<List<UserGroupTag>>> {
            override fun onChanged(result: Result<List<UserGroupTag>>?) {
                result ?: return
                postOnUi {
                    // The observer only hops to the UI thread; results that arrive after the
                    // fragment has been removed or whose request was cancelled are dropped here.
                    if (!isAdded || result.cancelToken.isCanceled) return@postOnUi
                    // On failure the spinner stops, the error goes to the app bus, and the list
                    // keeps whatever it showed before.
                    result.exception?.let {
                        swipeRefreshLayout?.isRefreshing = false
                        drateNixApp?.busPost(ExceptionEvent(it))
                        return@postOnUi
                    }

                    val list = result.value
                    swipeRefreshLayout?.isRefreshing = false
                    adapter?.load(list)
                }
            }
        })

        // Example: after deleting a group and rotating, the restored flag is true, so
        // reloadListUserGroup runs; on a first visit loadListUserGroup runs instead.
        if (isInvalidated) {
            viewModel?.reloadListUserGroup()
        } else {
            viewModel?.loadListUserGroup()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(IS_INVALIDATED_TAG, isInvalidated)
    }

    /**
     * Setting the adapter to null unregisters the RecyclerView's observer from the long-lived
     * adapter, so the old view hierarchy is not kept reachable through it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        itemDecoration?.let { recyclerView?.removeItemDecoration(it) }
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        itemDecoration = null
        swipeRefreshLayout = null
    }

    /**
     * Opening slides this page in from the right and shifts it out left when covered; closing
     * reverses that.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return when (transit) {
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                if (enter) AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                else AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
            }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
                } else {
                    // On its own exit the host is asked to adjust page content order before the
                    // slide-out animation is loaded.
                    pageHostFragment?.adjustPageContentOrder()
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
                }
            }
            FragmentTransaction.TRANSIT_NONE -> {
                // An exit with no transition and no custom animation uses stable_short instead of
                // the default.
                if (!enter && nextAnim == 0) {
                    AnimationUtils.loadAnimation(context, R.anim.stable_short)
                } else super.onCreateAnimation(transit, enter, nextAnim)
            }
            else -> super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * The duplicate check runs against the groups loaded in the adapter, ignoring case: with
     * "math" listed, entering "Math" posts the already-registered error and no create dialog
     * opens.
     */
    override fun onGroupNameCreated(groupName: String) {
        if (!isResumed) return
        val adapter = this.adapter ?: return
        if (adapter.isAlreadyRegistered(groupName)) {
            drateNixApp?.busPost(ExceptionEvent(Exception(getString(R.string.group_name_already_registered))))
        } else {
            CreateNewUserGroupDialogFragment.newInstance(groupName).show(childFragmentManager, null)
        }
    }

    /**
     * The created group rides in the message dialog's transit bundle so that its dismissal can
     * open the new-subject page for that group.
     */
    override fun onCreateNewGroupCompleted(tag: UserGroupTag) {
        if (!isResumed) return
        isInvalidated = true
        val transit = Bundle(UserGroupTag::class.java.classLoader).apply {
            putParcelable(USER_GROUP_TAG, tag)
        }
        val description = getString(R.string.group_created_format, tag.name)
        MessageDialogFragment
                .newInstance(CODE_USER_GROUP_CREATED, description, null, transit)
                .show(childFragmentManager, null)
    }

    /**
     * Every row's style and enabled state depend on isDeleting, so the whole list is rebound
     * rather than single items.
     */
    override fun onDeleteUserGroupHeaderStarted() {
        adapter?.isDeleting = true
        adapter?.notifyDataSetChanged()
    }

    override fun onDeleteUserGroupHeaderStopped() {
        adapter?.isDeleting = false
        adapter?.notifyDataSetChanged()
    }

    /**
     * Only the dismissal of the group-created message navigates, and only when the bundle still
     * holds the group.
     */
    override fun onMessageDialogDismissed(code: Int, transit: Bundle?) {
        if (!isResumed) return
        if (code == CODE_USER_GROUP_CREATED) {
            transit ?: return
            val createdGroup = transit.getParcelable<UserGroupTag>(USER_GROUP_TAG) ?: return
            postOnUi {
                pageHostFragment?.goToNextPage(
                        SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, getString(R.string.create_new_subject), createdGroup.name),
                        NewSubjectContentFragment.newInstance(createdGroup)
                )
            }
        }
    }

    /**
     * A group with no listed courses goes straight to the new-subject page; with one or more, the
     * subject-selection page receives the list.
     */
    override fun onListNotOwnCoursesCompleted(group: UserGroupTag, list: ArrayList<Course>) {
        if (!isResumed) return
        postOnUi {
            if (list.size > 0) {
                pageHostFragment?.goToNextPage(
                        SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, group.name),
                        SelectSubjectContentFragment.newInstance(group, list)
                )
            } else {
                pageHostFragment?.goToNextPage(
                        SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, getString(R.string.create_new_subject), group.name),
                        NewSubjectContentFragment.newInstance(group)
                )
            }
        }
    }

    /**
     * Removal is done locally by id instead of reloading, and the flag ensures a recreated
     * fragment fetches a fresh list.
     */
    override fun onDeleteGroupCompleted(id: Long) {
        if (!isResumed) return
        isInvalidated = true
        adapter?.remove(id)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Confirmations with any other code, or without a group in the bundle, are ignored; the delete
     * dialog only needs the group's id.
     */
    override fun onConfirmDialogConfirmed(code: Int?, transit: Bundle?) {
        if (!isResumed) return
        if (code == null || code != CODE_USER_GROUP_DELETING) return
        val group = transit?.getParcelable<UserGroupTag>(USER_GROUP_TAG) ?: return
        DeleteUserGroupDialogFragment.newInstance(group.id).show(childFragmentManager, null)
    }

    /**
     * Serves the two static rows followed by the groups, and forwards taps to the three callback
     * properties set in onCreate.
     */
    internal inner class RecyclerAdapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * The inflater is taken from the fragment context when the adapter is built in onCreate,
         * when the fragment is already attached.
         */
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private var userGroups = ArrayList<UserGroupTag>()
        var onNewGroupRequested: (() -> Unit)? = null
        var onGroupSelected: ((UserGroupTag) -> Unit)? = null
        var onGroupDeleteRequested: ((UserGroupTag) -> Unit)? = null
        /**
         * In delete mode group cells switch to the delete style and route taps to deletion, while
         * both static rows are disabled.
         */
        var isDeleting = false

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                STATIC_MESSAGE_POSITION -> VIEW_TYPE_MESSAGE
                STATIC_NEW_USER_GROUP_POSITION -> VIEW_TYPE_NEW_GROUP
                else -> VIEW_TYPE_CELL
            }
        }

        override fun getItemId(position: Int): Long {
            // The two static rows use fixed negative ids so they never clash with group ids
            return when (position) {
                STATIC_MESSAGE_POSITION -> -2L
                STATIC_NEW_USER_GROUP_POSITION -> -3L
                else -> userGroups[getUserGroupPosition(position)].id
            }
        }

        override fun getItemCount(): Int {
            return STATIC_ITEM_COUNT + userGroups.size
        }

        /**
         * The new-group row and the group cells share one layout and differ only in how they are
         * bound.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                VIEW_TYPE_MESSAGE -> ViewHolder(inflater.inflate(R.layout.layout_simple_list_message, parent, false))
                VIEW_TYPE_NEW_GROUP -> ViewHolder(inflater.inflate(R.layout.layout_simple_list_cell, parent, false))
                else -> ViewHolder(inflater.inflate(R.layout.layout_simple_list_cell, parent, false))
            }
        }

        /**
         * Besides content, binding sets the holder flags ItemDecoration uses: with three groups,
         * positions 1 and 2 get a top gap and position 4 a bottom gap; with none, the new-group
         * row gets both.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (position) {
                STATIC_MESSAGE_POSITION -> {
                    holder.hasOffset = false
                    holder.isLastItem = false

                    (holder.itemView as? TextView)?.let {
                        it.text = getString(R.string.add_course_message)
                        it.isEnabled = !isDeleting
                    }
                }
                STATIC_NEW_USER_GROUP_POSITION -> {
                    holder.hasOffset = true
                    holder.isLastItem = userGroups.isEmpty()

                    (holder.itemView as? SimpleListCell)?.let {
                        it.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                        it.cellStyle = SimpleListCell.CellStyle.REMARKABLE
                        it.text = getString(R.string.create_new_group)
                        // Listeners are reassigned on every bind; a tap acts only if the fragment
                        // is resumed and ClickBacklash.accept() allows it.
                        it.setOnClickListener {
                            if (isResumed && ClickBacklash.accept()) {
                                onNewGroupRequested?.invoke()
                            }
                        }
                        it.isEnabled = !isDeleting
                    }
                }
                else -> {
                    val groupPosition = getUserGroupPosition(position)
                    val userGroup = userGroups[groupPosition]
                    // Only the first group gets a top gap and only the last a bottom gap; a single
                    // group gets both.
                    holder.hasOffset = groupPosition == 0
                    holder.isLastItem = groupPosition == userGroups.size - 1

                    (holder.itemView as? SimpleListCell)?.let {
                        it.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                        // Delete mode changes the cell style here and the click target below, so
                        // one tap either requests deletion or opens the group.
                        it.cellStyle = if (isDeleting) SimpleListCell.CellStyle.DELETE else SimpleListCell.CellStyle.DRILL_DOWN
                        it.text = userGroup.name
                        it.setOnClickListener {
                            if (isResumed && ClickBacklash.accept()) {
                                if (isDeleting) {
                                    onGroupDeleteRequested?.invoke(userGroup)
                                } else {
                                    onGroupSelected?.invoke(userGroup)
                                }
                            }
                        }
                        // Group cells stay enabled in delete mode, unlike the static rows, so only
                        // groups respond while deleting.
                        it.isEnabled = true
                    }
                }
            }
        }

        /**
         * Maps an adapter position to an index into userGroups, e.g. position 2 to 0; static
         * positions would give negative indexes and are never passed here.
         */
        private fun getUserGroupPosition(position: Int): Int {
            return position - STATIC_ITEM_COUNT
        }

        /**
         * The incoming list is copied into the adapter's own ArrayList and the whole list rebinds.
         */
        fun load(list: List<UserGroupTag>) {
            userGroups.clear()
            userGroups.addAll(list)
            notifyDataSetChanged()
        }

        /**
         * Removes every group with that id but does not notify; onDeleteGroupCompleted calls
         * notifyDataSetChanged afterwards.
         */
        fun remove(groupId: Long) {
            userGroups.removeAll { it.id == groupId }
        }

        fun isAlreadyRegistered(name: String): Boolean {
            return userGroups.any { it.name.equals(name, ignoreCase = true) }
        }
    }

    /**
     * The flags are written in onBindViewHolder and read by ItemDecoration during layout and
     * drawing.
     */
    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var hasOffset = false
        var isLastItem = false
    }

    /**
     * Adds vertical gaps around the row blocks, indents REMARKABLE cells, and draws an outline
     * around REMARKABLE cells and a top divider on other rows that have a top gap.
     */
    class ItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
        private val dividerColor = ContextCompat.getColor(context, R.color.simple_list_view_divider)
        private val remarkableColor = ContextCompat.getColor(context, R.color.state_blue)
        private val dividerPaint = Paint().apply {
            isAntiAlias = true
            color = dividerColor
            strokeWidth = context.resources.getDimension(R.dimen.divider)
        }
        private val remarkableStrokePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = context.resources.getDimension(R.dimen.divider)
        }
        private val spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)
        private val remarkableHorizontalPadding = context.resources.getDimensionPixelSize(R.dimen.list_item_horizontal_padding)

        /**
         * The rect is reset first so a recycled view keeps no stale offsets; a REMARKABLE cell
         * gets horizontal padding on both sides so its outline fits inside the list width.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.set(0, 0, 0, 0)
            val holder = parent.getChildViewHolder(view) as? ViewHolder ?: return
            if (holder.hasOffset) {
                outRect.top = spaceHeight
            }
            if (holder.isLastItem) {
                outRect.bottom = spaceHeight
            }

            (holder.itemView as? SimpleListCell)?.let {
                if (it.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
                    outRect.left = remarkableHorizontalPadding
                    outRect.right = remarkableHorizontalPadding
                }
            }
        }

        /**
         * Only visible rows with a top gap are drawn on, which are the new-group row and the first
         * group cell.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val layoutManager = parent.layoutManager as? LinearLayoutManager ?: return
            val firstPosition = layoutManager.findFirstVisibleItemPosition()
            val lastPosition = layoutManager.findLastVisibleItemPosition()
            (firstPosition..lastPosition).forEach { position ->
                val holder = parent.findViewHolderForAdapterPosition(position) as? ViewHolder ?: return@forEach
                if (holder.hasOffset) {
                    val listView = holder.itemView as? SimpleListCell ?: return
                    val style = listView.cellStyle
                    when (style) {
                        SimpleListCell.CellStyle.REMARKABLE -> {
                            // In delete mode the new-group cell is disabled, so its outline
                            // switches from the blue state color to the divider color.
                            remarkableStrokePaint.color = if (listView.isEnabled) {
                                remarkableColor
                            } else {
                                dividerColor
                            }
                            // Shifting each line out by half the stroke puts it just outside the
                            // cell: with a 2 px divider the offset is 1, so the top edge is
                            // centered at top - 1 and covers top - 2 to top.
                            val offset = remarkableStrokePaint.strokeWidth * 0.5f
                            c.drawLine(
                                    listView.left - offset,
                                    listView.top - offset,
                                    listView.left - offset,
                                    listView.bottom + offset,
                                    remarkableStrokePaint
                            )
                            c.drawLine(
                                    listView.left - offset,
                                    listView.top - offset,
                                    listView.right + offset,
                                    listView.top - offset,
                                    remarkableStrokePaint
                            )
                            c.drawLine(
                                    listView.right + offset,
                                    listView.top - offset,
                                    listView.right + offset,
                                    listView.bottom + offset,
                                    remarkableStrokePaint
                            )
                            c.drawLine(
                                    listView.left - offset,
                                    listView.bottom + offset,
                                    listView.right + offset,
                                    listView.bottom + offset,
                                    remarkableStrokePaint
                            )
                        }
                        else -> {
                            // Non-outlined rows get only a top divider, again raised half a stroke
                            // so it sits above the cell edge.
                            val offset = dividerPaint.strokeWidth * 0.5f
                            c.drawLine(
                                    listView.left.toFloat(),
                                    listView.top - offset,
                                    listView.right.toFloat(),
                                    listView.top - offset,
                                    dividerPaint
                            )
                        }
                    }
                }
            }
        }
    }
}
