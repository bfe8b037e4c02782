/*
 * Feeds a RecyclerView list of course rows and action rows (my notes, archived courses, other
 * teachers' subjects, join by group code, add course) from a CourseListViewSource, one
 * SimpleListCell per row. The source decides each position's kind and item. Binding checks those
 * kinds in a fixed order, sets the holder's cell type, delete flag and layout flags, then wires a
 * click listener that forwards the tap to one of the nullable callback properties. Stable ids come
 * from course ids, and rows without a course get negative ids. Setting isDeleting rebinds every
 * row, switching course rows from open to delete and muting the action rows.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.util.ClickBacklash

class CourseListItemAdapter(
    val context: Context,
    val source: CourseListViewSource,
    val isTeacher: Boolean
) : RecyclerView.Adapter<CourseListItemViewHolder>() {
    companion object {
        /**
         * Offset added to course ids so that a course id of 0 maps to item id 1. Rows with no
         * course get negative item ids instead.
         */
        const val MAX_STATIC_ITEM_COUNT = 1L

        const val VIEW_TYPE_CELL = 0
    }

    /**
     * The click listeners read this at tap time, and it is also copied into each holder. The
     * setter rebinds all rows so holders pick up the new value.
     */
    var isDeleting = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The host assigns these callbacks, and a null one makes the matching tap do nothing. They are
     * read when the tap happens, so they may be set after rows are bound.
     */
    var onOpenCourseSelected: ((CourseListItem) -> Unit)? = null
    var onDeletingCourseSelected: ((CourseListItem) -> Unit)? = null
    var onAddCourseClicked: (() -> Unit)? = null
    var onEnterGroupCodeClicked: (() -> Unit)? = null
    var onOtherTeacherSubjectsClicked: ((List<Course>) -> Unit)? = null
    var onArchivedCoursesClicked: ((CourseListItem) -> Unit)? = null
    var onMyNoteClicked: ((CourseListItem) -> Unit)? = null

    private val inflater = LayoutInflater.from(context)

    init {
        // Needed for getItemId to take effect, so RecyclerView can keep views matched to the same
        // row across notifyDataSetChanged.
        this.setHasStableIds(true)
    }

    private fun isJoinToGroupRow(position: Int): Boolean {
        return source.isJoinToClassIndex(position)
    }

    private fun isAddCourseRow(position: Int): Boolean {
        return source.isAddCourseIndex(position)
    }

    private fun isOtherTeacherSubjectsRow(position: Int): Boolean {
        return source.isOtherTeacherSubjectsIndex(position)
    }

    private fun isArchivedCoursesRow(position: Int): Boolean {
        return source.isArchivedCoursesIndex(position)
    }

    private fun isMyNotesRow(position: Int): Boolean {
        return source.isMyNotesIndex(position)
    }

    override fun getItemCount(): Int {
        return source.size
    }

    /**
     * Rows with no item or no course get a negative id chosen by row kind, so each row is distinct.
     */
    override fun getItemId(position: Int): Long {
        // A course row yields its course id plus one, e.g. course id 41 gives item id 42. A
        // missing item or course falls through to specialRowItemId.
        val courseId = source.getItemAt(position)?.course?.id ?: return specialRowItemId(position)
        return courseIdToItemId(courseId)
    }

    /**
     * Checks row kinds in the same order as onBindViewHolder. Unclassified rows get -7 minus their
     * position, e.g. position 3 gives -10, which stays below the fixed ids -2 to -6.
     */
    private fun specialRowItemId(position: Int): Long {
        return when {
            isMyNotesRow(position) -> -2L
            isArchivedCoursesRow(position) -> -3L
            isOtherTeacherSubjectsRow(position) -> -4L
            isJoinToGroupRow(position) -> -5L
            isAddCourseRow(position) -> -6L
            else -> -7L - position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseListItemViewHolder {
        // Every row uses the same cell layout; the row kind is applied later in bind through
        // cellType.
        val cell = inflater.inflate(R.layout.layout_simple_list_cell, parent, false) as SimpleListCell
        return CourseListItemViewHolder(context, cell)
    }

    override fun onBindViewHolder(holder: CourseListItemViewHolder, position: Int) {
        // A position with no item returns without touching the holder, so nothing on it is reset.
        val item = this.source.getItemAt(position) ?: return

        holder.item = item
        // True only for the final position, e.g. with 5 rows only position 4. The decoration adds
        // bottom space for it.
        holder.isLastItem = this.itemCount - 1 <= position
        holder.isDeleting = this.isDeleting
        // Marks the first row of a section; the decoration adds top space and draws a divider,
        // outline or group heading above it.
        holder.hasOffset = item.isSectionFirst

        // Kinds are tested in this order, so a position the source reports as more than one kind
        // is treated as the first match. Action rows cannot be deleted and ignore taps while
        // isDeleting is true.
        if (isMyNotesRow(position)) {
            holder.cellType = CourseListItemViewHolder.CellType.MY_NOTE
            holder.canDelete = false

            holder.cellView.setOnClickListener {
                // Every tap first passes ClickBacklash.accept(), and a false result drops it.
                if (!this.isDeleting && ClickBacklash.accept()) {
                    this.onMyNoteClicked?.invoke(item)
                }
            }

            holder.updateCellView()
        } else if (isArchivedCoursesRow(position)) {
            holder.cellType = CourseListItemViewHolder.CellType.ARCHIVED_COURSES
            holder.canDelete = false

            holder.cellView.setOnClickListener {
                if (!this.isDeleting && ClickBacklash.accept()) {
                    this.onArchivedCoursesClicked?.invoke(item)
                }
            }

            holder.updateCellView()
        } else if (isOtherTeacherSubjectsRow(position)) {
            holder.cellType = CourseListItemViewHolder.CellType.OTHER_TEACHER_SUBJECTS
            holder.canDelete = false

            holder.cellView.setOnClickListener {
                if (!this.isDeleting && ClickBacklash.accept()) {
                    // Passes the source's course list as read at tap time, not this row's item.
                    this.onOtherTeacherSubjectsClicked?.invoke(this.source.getCourses())
                }
            }

            holder.updateCellView()
        } else if (isJoinToGroupRow(position)) {
            holder.cellType = CourseListItemViewHolder.CellType.JOIN_TO_GROUP
            holder.canDelete = false

            holder.cellView.setOnClickListener {
                if (!this.isDeleting && ClickBacklash.accept()) {
                    this.onEnterGroupCodeClicked?.invoke()
                }
            }

            holder.updateCellView()
        } else if (isAddCourseRow(position)) {
            holder.cellType = CourseListItemViewHolder.CellType.ADD_COURSE
            holder.canDelete = false

            holder.cellView.setOnClickListener {
                if (!this.isDeleting && ClickBacklash.accept()) {
                    this.onAddCourseClicked?.invoke()
                }
            }

            holder.updateCellView()
        } else {
            holder.cellType = CourseListItemViewHolder.CellType.ITEM
            holder.canDelete = true

            holder.cellView.setOnClickListener {
                if (!ClickBacklash.accept()) {
                    return@setOnClickListener
                }

                // Course rows stay tappable in delete mode. The same tap picks the delete or open
                // callback from isDeleting at the moment of the click.
                if (this.isDeleting) {
                    this.onDeletingCourseSelected?.invoke(item)
                } else {
                    this.onOpenCourseSelected?.invoke(item)
                }
            }

            holder.updateCellView()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // One view type for all rows, matching the single layout inflated in onCreateViewHolder.
        return VIEW_TYPE_CELL
    }

    private fun courseIdToItemId(courseId: Long): Long {
        return courseId + MAX_STATIC_ITEM_COUNT
    }
}
