/*
 * Shows a list made of one fixed message row followed by one button row per OtherTeachersSubject,
 * and tapping a button opens a confirm-join page for that subject on the parent PageHostFragment.
 * The user group and subject list go into the arguments bundle in newInstance, and onCreate reads
 * them back to fill the adapter. The adapter is built in onCreate and outlives the view:
 * onCreateView attaches it to a new RecyclerView, and onDestroyView detaches it. While binding,
 * the adapter sets flags on each ViewHolder, and ItemDecoration reads them to add space below the
 * last subject row.
 */
package tv.dratenix.loilonote.main_menu

import android.annotation.SuppressLint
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
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SimplePageHeaderFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.session.OtherTeachersSubject
import tv.dratenix.loilonote.util.ClickBacklash

class ConflictOtherTeachersSubjectContentFragment: Fragment() {

  companion object {

    /**
     * Build the fragment through this method so that onCreate finds both values under these keys;
     * without them only the message row is shown, and taps do nothing because userGroup is null.
     */
    fun newInstance(userGroup: UserGroupTag, otherTeacherSubjects: ArrayList<OtherTeachersSubject>): ConflictOtherTeachersSubjectContentFragment {
      return ConflictOtherTeachersSubjectContentFragment().apply {
        // The class loader is given to the Bundle so the Parcelable values can be unmarshalled
        // when they are read back.
        arguments = Bundle(UserGroupTag::class.java.classLoader).apply {
          putParcelable(USER_GROUP_TAG, userGroup)
          putParcelableArrayList(OTHER_TEACHER_SUBJECTS_TAG, otherTeacherSubjects)
        }
      }
    }

    private val USER_GROUP_TAG = createTag(this, "user_group")

    private val OTHER_TEACHER_SUBJECTS_TAG = createTag(this, "other_teacher_subjects")

    private const val VIEW_TYPE_UNKNOWN = 0

    private const val VIEW_TYPE_MESSAGE = 1

    private const val VIEW_TYPE_CELL = 2

    private const val STATIC_MESSAGE_POSITION = 0

    /**
     * Subject rows start after the fixed rows, so a subject's index is position minus this count;
     * position 3 maps to subjects[2].
     */
    private const val STATIC_ITEM_COUNT = 1

  }

  /**
   * This is null when the parent is not a PageHostFragment, and then subject selection and the
   * page reordering on close are both skipped.
   */
  val pageHostFragment: PageHostFragment?
    get() {
      return parentFragment as? PageHostFragment
    }

  /**
   * onBindViewHolder writes these flags each time a row is bound, and
   * ItemDecoration.getItemOffsets reads them later through getChildViewHolder.
   */
  private class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var viewType: Int = VIEW_TYPE_UNKNOWN
    var isLastItem: Boolean = false
    var hasOffset: Boolean = false
  }

  private var recyclerView: RecyclerView? = null

  private var itemDecoration: ItemDecoration? = null

  private var adapter: RecyclerAdapter? = null

  private var userGroup: UserGroupTag? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    userGroup = arguments?.getParcelable(USER_GROUP_TAG)

    adapter = RecyclerAdapter().apply {
      arguments?.getParcelableArrayList<OtherTeachersSubject>(OTHER_TEACHER_SUBJECTS_TAG)?.also {
        load(it)
      }
      // The isResumed check means a tap that arrives during a page transition, or after pausing,
      // does not push another page.
      onSubjectSelected = { subject ->
        if (isResumed) {
          userGroup?.also { userGroup ->
            pageHostFragment?.also {
              it.goToNextPage(
                SimplePageHeaderFragment.newInstance(
                  SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK,
                  getString(R.string.confirm_join_to_subject)
                ),
                ConfirmJoinToSubjectContentFragment.newInstance(userGroup, subject)
              )
            }
          }
        }
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_conflict_other_teachers_subject_content, container, false).apply {
      // The safe cast leaves recyclerView null if the view is missing or of another type, and then
      // every later call on it does nothing.
      recyclerView = findViewById<View>(R.id.conflict_other_teachers_subject_content_recycler_view) as? RecyclerView
      recyclerView?.layoutManager = LinearLayoutManager(requireContext())
      itemDecoration = ItemDecoration(requireContext()).also {
        recyclerView?.addItemDecoration(it)
      }
      recyclerView?.adapter = adapter
    }
  }

  /**
   * The adapter is detached because it lives longer than this view; setting it to null unregisters
   * the old RecyclerView from the adapter, so the old view is not kept alive.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    itemDecoration?.also {
      recyclerView?.removeItemDecoration(it)
    }
    recyclerView?.also {
      it.adapter = null
      it.layoutManager = null
    }
    recyclerView = null
    itemDecoration = null
  }

  override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
    return if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
      if (enter) {
        AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
      }
      else {
        AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
      }
    }
    else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      if (enter) {
        AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
      }
      else {
        // The host adjusts its page content order here, before this page slides out on close.
        pageHostFragment?.adjustPageContentOrder()
        AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
      }
    }
    else if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
      // When the fragment leaves with no transition and no animation was given, a short animation
      // runs instead of the view vanishing at once.
      AnimationUtils.loadAnimation(context, R.anim.stable_short)
    }
    else {
      super.onCreateAnimation(transit, enter, nextAnim)
    }
  }

  private inner class RecyclerAdapter: RecyclerView.Adapter<ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var subjects: ArrayList<OtherTeachersSubject> = ArrayList()

    var onSubjectSelected: ((OtherTeachersSubject) -> Unit)? = null

    override fun getItemCount(): Int {
      // If there are no subjects the count is 1, so only the message row is shown.
      return subjects.size + STATIC_ITEM_COUNT
    }

    override fun getItemId(position: Int): Long {
      // The static message row uses a fixed id of its own
      if (position == STATIC_MESSAGE_POSITION) {
        return -2L
      }
      // Position 1 maps to subjects[0], so its id is that subject's id.
      return subjects[getCoursePosition(position)].subject.id
    }

    override fun getItemViewType(position: Int): Int {
      return when (position) {
        STATIC_MESSAGE_POSITION -> VIEW_TYPE_MESSAGE
        else -> VIEW_TYPE_CELL
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return when (viewType) {
        VIEW_TYPE_MESSAGE -> {
          inflater.inflate(R.layout.layout_simple_list_message, parent, false)
        }
        else -> {
          // Every view type other than the message row gets the round button layout.
          inflater.inflate(R.layout.layout_round_list_button, parent, false)
        }
      }.let(::ViewHolder)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      if (position == 0) {
        holder.apply {
          hasOffset = false
          isLastItem = false
          viewType = VIEW_TYPE_MESSAGE

          // This return sits inside an inline apply block, so it ends onBindViewHolder itself, and
          // leaves the row blank when the view is not a TextView.
          val textView = itemView as? TextView ?: return
          textView.text = getString(R.string.select_other_teachers_subject_message)
        }
        return
      }

      val subjectPosition = getCoursePosition(position)
      val subject = subjects[subjectPosition]

      holder.apply {
        hasOffset = subjectPosition == 0
        // With three subjects, position 3 gives index 2, which is size - 1, so that row is flagged
        // as last.
        isLastItem = subjectPosition == subjects.size - 1
        viewType = VIEW_TYPE_CELL

        val cell = itemView.findViewById<View>(R.id.round_list_button_content) as? TextView ?: return
        val teacherNames = subject.teachers.joinToString(", ") { it.name }
        // The text is the subject name, four spaces, then the teacher names joined with ", ", for
        // example "Math    A, B".
        cell.text = subject.subject.name + "    " + teacherNames
        cell.setOnClickListener {
          // The tap is passed on only while the fragment is resumed and ClickBacklash.accept()
          // returns true.
          if (isResumed && ClickBacklash.accept()) {
            onSubjectSelected?.invoke(subject)
          }
        }
      }
    }

    /**
     * The adapter copies the items into its own list, so later changes to the caller's list do not
     * show until load is called again, and every row is then rebound.
     */
    fun load(subjects: List<OtherTeachersSubject>) {
      this.subjects.also {
        it.clear()
        it.addAll(subjects)
        notifyDataSetChanged()
      }
    }

    private fun getCoursePosition(itemPosition: Int): Int {
      return itemPosition - STATIC_ITEM_COUNT
    }

  }

  class ItemDecoration(val context: Context):
      RecyclerView.ItemDecoration() {

    private val spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      super.getItemOffsets(outRect, view, parent, state)
      // Offsets are reset first, so rows that are not subject rows, including holders of other
      // types that fail the cast, get no spacing.
      outRect.set(0, 0, 0, 0)
      val viewHolder = parent.getChildViewHolder(view) as? ViewHolder ?: return

      if (viewHolder.viewType == VIEW_TYPE_CELL) {
        if (viewHolder.isLastItem) {
          // Only the last subject row gets extra space below it, which pads the end of the list.
          outRect.bottom = spaceHeight
        }
      }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {}

  }

}
