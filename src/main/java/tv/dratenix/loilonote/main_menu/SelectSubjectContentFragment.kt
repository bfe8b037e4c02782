/*
 * Shows a user group's courses as subjects to join, under a message row and a "create new subject"
 * row, as one page inside a parent PageHostFragment. The group and courses come from the arguments
 * bundle; onCreate builds the adapter and wires its two callbacks. Tapping a course opens a dialog
 * whose completion pushes a confirmation page, and the new-subject row pushes a creation page. The
 * adapter stores layout flags on each ViewHolder at bind time, and ItemDecoration reads them to
 * size gaps, draw dividers, outline highlighted cells and draw the section title.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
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
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.core.SimplePageHeaderFragment
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.session.OtherTeachersSubject
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * Acts as the completion listener for the course dialog, which is shown through
 * childFragmentManager.
 */
class SelectSubjectContentFragment: Fragment(), ListOtherCoursesBySubjectDialogFragment.OnCompletedListener {
	companion object {
		/**
		 * Rows 0 and 1 are fixed, so course rows start at adapter position 2 and course index is
		 * position minus STATIC_ITEM_COUNT.
		 */
		private const val STATIC_ITEM_COUNT = 2
		private const val STATIC_MESSAGE_POSITION = 0
		private const val STATIC_NEW_SUBJECT_POSITION = 1

		private const val VIEW_TYPE_UNKNOWN = 0
		private const val VIEW_TYPE_MESSAGE = 1
		private const val VIEW_TYPE_NEW_SUBJECT = 2
		private const val VIEW_TYPE_CELL = 3

		private val USER_GROUP_TAG = createTag(this, "user_group")
		private val COURSES_TAG = createTag(this, "courses")

		/**
		 * The Bundle gets the UserGroupTag class loader so the parcelables can be read back in
		 * onCreate.
		 */
		fun newInstance(group: UserGroupTag, courses: ArrayList<Course>): SelectSubjectContentFragment {
			val fragment = SelectSubjectContentFragment()
			val args = Bundle(UserGroupTag::class.java.classLoader)
			args.putParcelable(USER_GROUP_TAG, group)
			args.putParcelableArrayList(COURSES_TAG, courses)
			fragment.arguments = args
			return fragment
		}
	}

	private var userGroup: UserGroupTag? = null
	private var recyclerView: RecyclerView? = null
	private var itemDecoration: ItemDecoration? = null
	private var adapter: RecyclerAdapter? = null
	/**
	 * Null when the parent is not a PageHostFragment, and then every navigation call here does
	 * nothing.
	 */
	private val pageHostFragment get() = parentFragment as? PageHostFragment

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		userGroup = arguments?.getParcelable(USER_GROUP_TAG)
		// The adapter is built in onCreate, not onCreateView, so it and its loaded courses outlive
		// view recreation and are reattached in onCreateView.
		adapter = RecyclerAdapter().also { adapter ->
			arguments?.getParcelableArrayList<Course>(COURSES_TAG)?.let {
				adapter.load(it)
			}
			adapter.onCourseSelected = { course ->
				if (isResumed) {
					ListOtherCoursesBySubjectDialogFragment.newInstance(course).show(childFragmentManager, null)
				}
			}
			adapter.onNewSubjectRequested = {
				if (isResumed) {
					// Without a user group the new-subject tap does nothing, because the next page
					// needs the group.
					userGroup?.let {
						pageHostFragment?.goToNextPage(
							SimplePageHeaderFragment.newInstance(
								SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK,
								getString(R.string.create_new_subject),
								it.name
							),
							NewSubjectContentFragment.newInstance(it)
						)
					}
				}
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val rootView = inflater.inflate(R.layout.fragment_select_subject_content, container, false)
		recyclerView = rootView.findViewById<View>(R.id.select_subject_content_recycler_view) as? RecyclerView
		recyclerView?.layoutManager = LinearLayoutManager(context)
		// The decoration is created only when a context is present; without it the list shows no
		// gaps, dividers or section title.
		context?.let { context ->
			itemDecoration = ItemDecoration(context).also {
				recyclerView?.addItemDecoration(it)
			}
		}
		recyclerView?.adapter = adapter
		return rootView
	}

	/**
	 * Detaches the decoration and the retained adapter from the old RecyclerView so the next
	 * onCreateView starts from a fresh view.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		itemDecoration?.let {
			recyclerView?.removeItemDecoration(it)
		}
		recyclerView?.adapter = null
		recyclerView?.layoutManager = null
		recyclerView = null
		itemDecoration = null
	}

	/**
	 * Opening slides the new page in from the right while the old one fades left; closing reverses
	 * this.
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
					// When this page leaves on close, the host first reorders its page content,
					// then this page slides out to the right.
					pageHostFragment?.adjustPageContentOrder()
					AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
				}
			}
			FragmentTransaction.TRANSIT_NONE -> {
				// An exit with no transition and no explicit animation uses stable_short instead
				// of the default.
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
	 * Builds the confirmation page from the chosen course's group and subject fields, passing the
	 * other courses and an empty list into OtherTeachersSubject.
	 */
	override fun onListOtherCoursesBySubjectCompleted(course: Course, otherCourses: ArrayList<Course>) {
		pageHostFragment?.goToNextPage(
			SimplePageHeaderFragment.newInstance(
				SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK,
				getString(R.string.confirm_join_to_subject)
			),
			ConfirmJoinToSubjectContentFragment.newInstance(
				UserGroupTag(course.userGroupId, course.userGroupName),
				OtherTeachersSubject(
					SubjectTag(course.subjectId, course.subjectName),
					otherCourses,
					ArrayList()
				)
			)
		)
	}

	/**
	 * Draws using flags the adapter puts on each ViewHolder, so it only works with this file's
	 * RecyclerAdapter.
	 */
	class ItemDecoration(
		val context: Context
	): RecyclerView.ItemDecoration() {
		private val dividerPaint: Paint = Paint().apply {
			isAntiAlias = true
			color = ContextCompat.getColor(context, R.color.simple_list_view_divider)
			strokeWidth = context.resources.getDimension(R.dimen.divider)
		}
		private val sectionPaint: Paint = Paint().apply {
			isAntiAlias = true
			textSize = context.resources.getDimension(R.dimen.list_section_text_size)
			color = ContextCompat.getColor(context, R.color.simple_list_view_section_text)
		}
		private val remarkableStrokePaint = Paint().apply {
			isAntiAlias = true
			color = ContextCompat.getColor(context, R.color.state_blue)
			strokeWidth = context.resources.getDimension(R.dimen.divider)
		}

		private val spaceHeight: Int = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)
		private var remarkableHorizontalPadding: Int = context.resources.getDimensionPixelSize(R.dimen.list_item_horizontal_padding)
		private val sectionSpaceHeight: Int = context.resources.getDimensionPixelSize(R.dimen.list_section_space_height)
		private var sectionPaddingLeft: Int = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_left)
		private var sectionPaddingBottom: Int = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_bottom)

		/**
		 * Offsets are reset first because the Rect is reused. Example: with three courses, the
		 * new-subject row gets spaceHeight on top, the first course gets sectionSpaceHeight on top
		 * to hold the section title, and the third course gets sectionSpaceHeight below. With no
		 * courses, the new-subject row gets spaceHeight both above and below.
		 */
		override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
			super.getItemOffsets(outRect, view, parent, state)
			outRect.set(0, 0, 0, 0)
			// Rows without this file's ViewHolder get zero offsets.
			val holder = parent.getChildViewHolder(view) as? ViewHolder ?: return
			if (holder.hasOffset) {
				outRect.top = if (holder.viewType == Companion.VIEW_TYPE_CELL) sectionSpaceHeight else spaceHeight
			}
			if (holder.isLastItem) {
				outRect.bottom = if (holder.viewType == Companion.VIEW_TYPE_CELL) sectionSpaceHeight else spaceHeight
			}
			val cell = holder.itemView as? SimpleListCell ?: return
			// Highlighted cells are inset horizontally so their outline has room on both sides.
			if (cell.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
				outRect.left = remarkableHorizontalPadding
				outRect.right = remarkableHorizontalPadding
			}
		}

		/**
		 * Walks only the visible positions, and only rows that have a top gap are decorated: the
		 * new-subject row and the first course.
		 */
		override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
			val layoutManager = parent.layoutManager as? LinearLayoutManager ?: return
			val start = layoutManager.findFirstVisibleItemPosition()
			val end = layoutManager.findLastVisibleItemPosition()
			for (position in start..end) {
				val holder = parent.findViewHolderForAdapterPosition(position) as? ViewHolder ?: continue
				if (!holder.hasOffset) {
					continue
				}
				val cell = holder.itemView as? SimpleListCell ?: return
				if (cell.cellStyle == SimpleListCell.CellStyle.REMARKABLE) {
					// Shifting each line by half the stroke width puts the whole outline just
					// outside the cell's bounds, so it never covers the cell's content.
					val adjust = remarkableStrokePaint.strokeWidth * 0.5f
					c.drawLine(
						cell.left - adjust, cell.top - adjust,
						cell.left - adjust, cell.bottom + adjust,
						remarkableStrokePaint
					)
					c.drawLine(
						cell.left - adjust, cell.top - adjust,
						cell.right + adjust, cell.top - adjust,
						remarkableStrokePaint
					)
					c.drawLine(
						cell.right + adjust, cell.top - adjust,
						cell.right + adjust, cell.bottom + adjust,
						remarkableStrokePaint
					)
					c.drawLine(
						cell.left - adjust, cell.bottom + adjust,
						cell.right + adjust, cell.bottom + adjust,
						remarkableStrokePaint
					)
				} else {
					// The divider is drawn half a stroke above the cell top, so it sits in the
					// gap.
					val adjust = dividerPaint.strokeWidth * 0.5f
					c.drawLine(cell.left.toFloat(), cell.top - adjust, cell.right.toFloat(), cell.top - adjust, dividerPaint)
					// The section title goes only above the first course. Its baseline is lifted
					// by fontMetrics.bottom plus sectionPaddingBottom, so the text sits that far
					// above the cell.
					if (holder.viewType == Companion.VIEW_TYPE_CELL) {
						c.drawText(
							context.getString(R.string.existing_subjects),
							cell.left.toFloat() + sectionPaddingLeft,
							cell.top - sectionPaint.fontMetrics.bottom - sectionPaddingBottom,
							sectionPaint
						)
					}
				}
			}
		}
	}

	/**
	 * An inner class, so bind code can use the fragment's getString and isResumed.
	 */
	private inner class RecyclerAdapter: RecyclerView.Adapter<ViewHolder>() {
		var onCourseSelected: ((Course) -> Unit)? = null
		var onNewSubjectRequested: (() -> Unit)? = null
		/**
		 * Built from the fragment's context when the adapter is created in onCreate.
		 */
		private val inflater: LayoutInflater = LayoutInflater.from(context)
		private val courses: ArrayList<Course> = ArrayList()

		override fun getItemCount(): Int {
			return courses.size + Companion.STATIC_ITEM_COUNT
		}

		/**
		 * Course rows use the course's own id, found by shifting the position past the two fixed
		 * rows.
		 */
		override fun getItemId(position: Int): Long {
			// Fixed negative ids for the two static rows
			return when (position) {
				Companion.STATIC_MESSAGE_POSITION -> -2L
				Companion.STATIC_NEW_SUBJECT_POSITION -> -3L
				else -> courses[getCoursePosition(position)].id
			}
		}

		/**
		 * The new-subject row and course rows share the cell layout; only the message row inflates
		 * a different one.
		 */
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val viewId: Int = when (viewType) {
				Companion.VIEW_TYPE_MESSAGE -> R.layout.layout_simple_list_message
				Companion.VIEW_TYPE_NEW_SUBJECT -> R.layout.layout_simple_list_cell
				else -> R.layout.layout_simple_list_cell
			}
			val view = inflater.inflate(viewId, parent, false)
			return ViewHolder(view)
		}

		override fun getItemViewType(position: Int): Int {
			return when (position) {
				Companion.STATIC_MESSAGE_POSITION -> Companion.VIEW_TYPE_MESSAGE
				Companion.STATIC_NEW_SUBJECT_POSITION -> Companion.VIEW_TYPE_NEW_SUBJECT
				else -> Companion.VIEW_TYPE_CELL
			}
		}

		/**
		 * Each branch sets all three holder flags, because recycled holders would otherwise keep
		 * flags from their previous row and the decoration would misdraw them.
		 */
		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			when (position) {
				Companion.STATIC_MESSAGE_POSITION -> {
					holder.hasOffset = false
					holder.isLastItem = false
					holder.viewType = Companion.VIEW_TYPE_MESSAGE
					(holder.itemView as? TextView)?.let {
						it.text = getString(R.string.select_subject_to_add)
					}
				}
				Companion.STATIC_NEW_SUBJECT_POSITION -> {
					holder.hasOffset = true
					// With no courses, the new-subject row is the last row and gets the bottom
					// gap.
					holder.isLastItem = courses.isEmpty()
					holder.viewType = Companion.VIEW_TYPE_NEW_SUBJECT
					(holder.itemView as? SimpleListCell)?.let {
						it.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
						it.cellStyle = SimpleListCell.CellStyle.REMARKABLE
						it.text = getString(R.string.create_new_subject)
						it.setOnClickListener {
							// A tap needs both a resumed fragment and ClickBacklash.accept()
							// before the callback runs.
							if (isResumed && ClickBacklash.accept()) {
								onNewSubjectRequested?.invoke()
							}
						}
					}
				}
				else -> {
					val coursePos = getCoursePosition(position)
					val course = courses[coursePos]
					// Example: with courses [A, B, C], position 2 maps to index 0 (hasOffset true,
					// so the section title is drawn), and position 4 maps to index 2 (isLastItem
					// true).
					holder.hasOffset = coursePos == 0
					holder.isLastItem = coursePos == courses.size - 1
					holder.viewType = Companion.VIEW_TYPE_CELL
					(holder.itemView as? SimpleListCell)?.let {
						it.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
						it.cellStyle = SimpleListCell.CellStyle.DRILL_DOWN
						it.text = course.subjectName
						it.setOnClickListener {
							if (isResumed && ClickBacklash.accept()) {
								onCourseSelected?.invoke(course)
							}
						}
						it.isEnabled = true
					}
				}
			}
		}

		/**
		 * Replaces the whole list and redraws every row, including the fixed rows whose isLastItem
		 * depends on whether the list is empty.
		 */
		fun load(list: List<Course>) {
			courses.clear()
			courses.addAll(list)
			notifyDataSetChanged()
		}

		private fun getCoursePosition(position: Int): Int {
			return position - Companion.STATIC_ITEM_COUNT
		}
	}

	/**
	 * Carries the per-row layout flags that onBindViewHolder sets and ItemDecoration reads.
	 */
	private class ViewHolder: RecyclerView.ViewHolder {
		var hasOffset = false
		var isLastItem = false
		var viewType: Int = Companion.VIEW_TYPE_UNKNOWN

		constructor(itemView: View): super(itemView)
	}
}
