/*
 * Shows a list of subjects passed in as arguments, each with the names of its courses' user
 * groups, and lets the user pick one to move to a confirmation page for adding a course. Arguments
 * packed by newInstance are read in onCreate, where the adapter is filled once and given the
 * selection callback. onCreateView attaches that adapter and an item decoration to the view's
 * list, and onDestroyView detaches them again. The adapter writes flags into each ViewHolder while
 * binding, and ItemDecoration reads them back to add space below the last subject row. Page
 * transitions use custom slide and fade animations.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SimplePageHeaderFragment
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.session.MySubject
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * My科目への科目(講座)追加選択画面のMainFragmentです。
 */
class ConflictMySubjectContentFragment : Fragment() {

    companion object {

        /**
         * 追加対象UserGroupTagの引数名。
         */
        private val USER_GROUP_TAG = createTag(this, "user_group")

        /**
         * Argument key for the list of subjects shown in the list.
         */
        private val MY_SUBJECTS_TAG = createTag(this, "my_subjects")

        /**
         * 新規ConflictMySubjectContentFragmentインスタンスを構築する。
         */
        fun newInstance(userGroup: UserGroupTag, mySubjects: ArrayList<MySubject>): ConflictMySubjectContentFragment {
            val fragment = ConflictMySubjectContentFragment()
            // The bundle gets the class loader of UserGroupTag so that the parcelable arguments
            // can be read back when the fragment is rebuilt.
            val args = Bundle(UserGroupTag::class.java.classLoader)
            args.putParcelable(USER_GROUP_TAG, userGroup)
            args.putParcelableArrayList(MY_SUBJECTS_TAG, mySubjects)
            fragment.arguments = args
            return fragment
        }

        private const val VIEW_TYPE_UNKNOWN = 0

        private const val VIEW_TYPE_MESSAGE = 1

        private const val VIEW_TYPE_CELL = 2

        /**
         * The list starts with one fixed message row, so every subject row sits one adapter
         * position after its index in the subject list.
         */
        private const val STATIC_ITEM_COUNT = 1

        private const val STATIC_MESSAGE_POSITION = 0
    }

    /**
     * Fragmentを含むPageHostFragmentを取得する。
     *
     * FragmentがPageHostFragment外にある場合はnullを返す。
     */
    fun getPageHostFragment(): PageHostFragment? {
        // Returns null when the parent is not a PageHostFragment, and then selection and the close
        // animation skip their host calls.
        return parentFragment as? PageHostFragment
    }

    private var userGroup: UserGroupTag? = null

    private var adapter: RecyclerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null if the arguments lack a user group, and then selecting a subject does
        // nothing.
        userGroup = arguments?.getParcelable(USER_GROUP_TAG)

        // The adapter is built once here rather than per view, so its data survives when the view
        // is destroyed and rebuilt.
        adapter = RecyclerAdapter().apply {
            arguments?.also {
                it.getParcelableArrayList<MySubject>(MY_SUBJECTS_TAG)?.also { mySubjects ->
                    load(mySubjects)
                }
            }
            // Goes to the next page only while the fragment is resumed and both the user group and
            // the host page are present. It pushes a header with a back button together with the
            // confirmation page for the chosen subject.
            onSubjectSelected = { subject ->
                if (isResumed) {
                    userGroup?.also { userGroup ->
                        getPageHostFragment()?.also {
                            val args = SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, getString(R.string.confirm_add_course))
                            val targetPage = ConfirmCreateCourseContentFragment.newInstance(userGroup, subject)
                            it.goToNextPage(args, targetPage)
                        }
                    }
                }
            }
        }

    }

    /**
     * Both fields belong to the current view and are cleared in onDestroyView.
     */
    private var recyclerView: RecyclerView? = null

    private var itemDecoration: ItemDecoration? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_conflict_my_subject_content, container, false).apply {

            // If the layout has no RecyclerView under this id, the cast yields null and no list is
            // set up.
            recyclerView = findViewById(R.id.conflict_my_subject_content_recycler_view) as? RecyclerView
            recyclerView?.also {
                it.layoutManager = LinearLayoutManager(requireContext())
            }

            // The decoration is kept in a field so that onDestroyView can remove this exact
            // instance.
            itemDecoration = ItemDecoration(requireContext()).also { decoration ->
                recyclerView?.addItemDecoration(decoration)
            }

            recyclerView?.adapter = adapter
        }
    }

    /**
     * The decoration is removed and the adapter and layout manager are detached before the field
     * is set to null, so the list view no longer holds them after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        itemDecoration?.also {
            recyclerView?.removeItemDecoration(it)
        }

        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        itemDecoration = null
    }

    /**
     * For opening, the entering page slides in from the right and the leaving page fades to the
     * left, and closing plays the reverse. With no transition, an exiting fragment that has no
     * nextAnim gets stable_short instead of the default result.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return when (transit) {
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
                }
            }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
                } else {
                    // The host's page order is adjusted before the exit animation is created.
                    getPageHostFragment()?.adjustPageContentOrder()
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
                }
            }
            FragmentTransaction.TRANSIT_NONE -> {
                if (!enter && nextAnim == 0) {
                    AnimationUtils.loadAnimation(context, R.anim.stable_short)
                } else {
                    super.onCreateAnimation(transit, enter, nextAnim)
                }
            }
            else -> super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * Holds flags that onBindViewHolder sets and ItemDecoration reads to decide each row's
     * spacing.
     */
    private class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var hasOffset: Boolean = false

        var isLastItem: Boolean = false

        var viewType = VIEW_TYPE_UNKNOWN
    }

    private inner class RecyclerAdapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Uses the fragment's context at the time the adapter is created in onCreate.
         */
        private val inflater = LayoutInflater.from(this@ConflictMySubjectContentFragment.context)

        private var subjects = ArrayList<MySubject>()

        var onSubjectSelected: ((MySubject) -> Unit)? = null

        override fun getItemCount(): Int = STATIC_ITEM_COUNT + subjects.size

        /**
         * The message row gets the fixed id -2, and a subject row gets the id of its subject.
         */
        override fun getItemId(position: Int): Long =
                when (position) {
                    STATIC_MESSAGE_POSITION -> -2L
                    else -> subjects[position.getCoursePosition()].subject.id
                }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                STATIC_MESSAGE_POSITION -> VIEW_TYPE_MESSAGE
                else -> VIEW_TYPE_CELL
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                VIEW_TYPE_MESSAGE -> ViewHolder(inflater.inflate(R.layout.layout_simple_list_message, parent, false))
                else -> {
                    ViewHolder(inflater.inflate(R.layout.layout_round_list_button, parent, false))
                }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (position) {
                STATIC_MESSAGE_POSITION -> {
                    // The message row is marked as neither offset nor last, so it never gets extra
                    // spacing.
                    holder.also {
                        it.hasOffset = false
                        it.isLastItem = false
                        it.viewType = VIEW_TYPE_MESSAGE
                        val view = it.itemView as? TextView
                        view?.text = getString(R.string.select_your_subject_message)
                    }
                }
                else -> {
                    // For example, adapter position 1 maps to index 0, the first subject.
                    val coursePosition = position.getCoursePosition()
                    val subject = subjects[coursePosition]
                    holder.also { viewHolder ->
                        viewHolder.hasOffset = coursePosition == 0
                        // With three subjects, position 3 maps to index 2 and is marked last.
                        viewHolder.isLastItem = coursePosition == subjects.size - 1
                        viewHolder.viewType = VIEW_TYPE_CELL
                        val view = viewHolder.itemView.findViewById(R.id.round_list_button_content) as? TextView
                        view?.also { textView ->
                            val courseNames = subject.courses.joinToString(", ") {
                                it.userGroupName
                            }
                            // For example, a subject named Math whose courses belong to groups A
                            // and B shows as "Math    A, B".
                            textView.text = "${subject.subject.name}    $courseNames"
                            // The listener is set again on every bind, so a recycled row always
                            // reports the subject it currently shows.
                            textView.setOnClickListener {
                                // A tap is passed on only if the fragment is resumed and
                                // ClickBacklash.accept() returns true.
                                if (this@ConflictMySubjectContentFragment.isResumed && ClickBacklash.accept()) {
                                    onSubjectSelected?.invoke(subject)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Replaces all subjects and redraws the whole list. It is called once from onCreate with
         * the list from the arguments.
         */
        fun load(list: List<MySubject>) {
            subjects.clear()
            subjects.addAll(list)
            notifyDataSetChanged()
        }

        /**
         * Turns an adapter position into an index in subjects by removing the fixed message row.
         */
        private fun Int.getCoursePosition(): Int = this - STATIC_ITEM_COUNT
    }

    class ItemDecoration(
            val context: Context
    ) : RecyclerView.ItemDecoration() {

        /**
         * The bottom gap, in pixels, added after the last subject row.
         */
        private val spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {}

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Clears any offsets before the checks, so rows other than the last subject row get
            // none.
            outRect.set(0, 0, 0, 0)
            parent.also { recyclerView ->
                (recyclerView.getChildViewHolder(view) as? ViewHolder)?.also {
                    if (it.viewType == VIEW_TYPE_CELL) {
                        if (it.isLastItem) {
                            outRect.bottom = spaceHeight
                        }
                    }
                }
            }
        }
    }
}
