/*
 * Renders one row of the course list, a course or one of several fixed entries, by styling a
 * SimpleListCell. The caller sets cellType, item, isDeleting and canDelete, then calls
 * updateCellView, which clears the cell's flags, sends control to the styler for the current
 * cellType and sets the text last. Each styler sets the background, cell style and enabled state.
 * Green highlighting comes from the user session, which the private computed properties read again
 * on every call, so a rebind shows the current session.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.support.v7.widget.RecyclerView
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.Course

class CourseListItemViewHolder(val context: Context, val cellView: SimpleListCell): RecyclerView.ViewHolder(cellView) {
    enum class CellType { ITEM, JOIN_TO_GROUP, ADD_COURSE, OTHER_TEACHER_SUBJECTS, ARCHIVED_COURSES, ARCHIVED_OTHER_TEACHER_SUBJECTS, MY_NOTE }

    /**
     * Picks which styler updateCellView runs; must be set before each bind.
     */
    var cellType: CellType = CellType.ITEM
    var hasOffset: Boolean = false
    var isLastItem: Boolean = false
    /**
     * Delete mode for the whole list: in it, the fixed rows are disabled, and course rows stay
     * enabled only when canDelete is also true.
     */
    var isDeleting: Boolean = false
    var canDelete: Boolean = false
    /**
     * When null, updateCellView returns at once and leaves the cell as it was.
     */
    var item: CourseListItem? = null

    /**
     * 0 when there is no session or no course channel.
     */
    private val activeCourseId: Long
        get() {
            val session = context.drateNixApp.userSession ?: return 0L
            return session.courseChannel?.courseId ?: 0L
        }

    private val activeCourse: Course?
        get() {
            val session = context.drateNixApp.userSession ?: return null
            return session.note?.course
        }

    /**
     * Defaults to true when there is no session, note or course, so the other-teacher rows then
     * stay NORMAL.
     */
    private val isMyCourseOpened: Boolean
        get() {
            val session = context.drateNixApp.userSession ?: return true
            return session.note?.course?.isMyCourse ?: true
        }

    private val isArchived: Boolean
        get() {
            val session = context.drateNixApp.userSession ?: return false
            return session.note?.course?.isArchived ?: false
        }

    /**
     * Holders are reused for different rows, so these flags are cleared first to keep an earlier
     * row's state from showing.
     */
    fun updateCellView() {
        val item: CourseListItem = item ?: return
        cellView.isShared = false
        cellView.hasExclamation = false
        cellView.isChecked = false
        when (cellType) {
            CellType.ITEM -> updateItemCellView(item)
            CellType.JOIN_TO_GROUP -> updateJoinToClassCellView()
            CellType.ADD_COURSE -> updateAddCourseCellView()
            CellType.OTHER_TEACHER_SUBJECTS -> updateOtherTeacherSubjectsCellView()
            CellType.ARCHIVED_COURSES -> updateArchivedCoursesCellView()
            CellType.ARCHIVED_OTHER_TEACHER_SUBJECTS -> updateArchivedOtherTeacherSubjectsCellView()
            CellType.MY_NOTE -> updateMyNotesCellView()
        }
        cellView.text = item.displayText
    }

    private fun updateItemCellView(item: CourseListItem) {
        val activeCourseId = this.activeCourseId
        // An item without a course never matches, not even an active id of 0.
        val courseId: Number = item.course?.id ?: 0
        // GREEN marks the course whose channel is active, for example an active id of 42 and an
        // item course id of 42.
        cellView.backgroundStyle = if (activeCourseId != courseId) {
            SimpleListCell.BackgroundStyle.NORMAL
        } else {
            SimpleListCell.BackgroundStyle.GREEN
        }
        // A course that can't be deleted keeps DRILL_DOWN in delete mode but is disabled below.
        cellView.cellStyle = if (isDeleting && canDelete) {
            SimpleListCell.CellStyle.DELETE
        } else {
            SimpleListCell.CellStyle.DRILL_DOWN
        }
        cellView.isEnabled = if (isDeleting) {
            /* Only deletable items stay enabled while deleting. */
            canDelete
        } else {
            true
        }
    }

    /**
     * Same styling as the join row: highlighted style, and disabled while deleting.
     */
    private fun updateAddCourseCellView() {
        cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
        cellView.cellStyle = SimpleListCell.CellStyle.REMARKABLE
        cellView.isEnabled = !isDeleting
    }

    private fun updateJoinToClassCellView() {
        cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
        cellView.cellStyle = SimpleListCell.CellStyle.REMARKABLE
        cellView.isEnabled = !isDeleting
    }

    private fun updateOtherTeacherSubjectsCellView() {
        // Example: open course with isMyCourse false and isArchived false gives GREEN; with no
        // session, isMyCourseOpened is true, so NORMAL.
        cellView.backgroundStyle = if (!isMyCourseOpened && !isArchived) {
            SimpleListCell.BackgroundStyle.GREEN
        } else {
            SimpleListCell.BackgroundStyle.NORMAL
        }
        // In delete mode this group row loses its drill-down look and is disabled.
        cellView.cellStyle = if (isDeleting) {
            SimpleListCell.CellStyle.NORMAL
        } else {
            SimpleListCell.CellStyle.DRILL_DOWN
        }
        cellView.isEnabled = !isDeleting
    }

    private fun updateArchivedCoursesCellView() {
        // Ignores the owner, so an archived course of another teacher turns this row and the
        // archived-other-teacher row GREEN together.
        cellView.backgroundStyle = if (isArchived) {
            SimpleListCell.BackgroundStyle.GREEN
        } else {
            SimpleListCell.BackgroundStyle.NORMAL
        }
        cellView.cellStyle = if (isDeleting) {
            SimpleListCell.CellStyle.NORMAL
        } else {
            SimpleListCell.CellStyle.DRILL_DOWN
        }
        cellView.isEnabled = !isDeleting
    }

    private fun updateArchivedOtherTeacherSubjectsCellView() {
        cellView.backgroundStyle = if (!isMyCourseOpened && isArchived) {
            SimpleListCell.BackgroundStyle.GREEN
        } else {
            SimpleListCell.BackgroundStyle.NORMAL
        }
        cellView.cellStyle = if (isDeleting) {
            SimpleListCell.CellStyle.NORMAL
        } else {
            SimpleListCell.CellStyle.DRILL_DOWN
        }
        cellView.isEnabled = !isDeleting
    }

    private fun updateMyNotesCellView() {
        val activeCourse = this.activeCourse
        // The open note's course having id 0 marks the personal notes as active; a null course
        // stays NORMAL.
        cellView.backgroundStyle = if (activeCourse != null && activeCourse.id == 0L) {
            SimpleListCell.BackgroundStyle.GREEN
        } else {
            SimpleListCell.BackgroundStyle.NORMAL
        }
        cellView.cellStyle = if (isDeleting) {
            SimpleListCell.CellStyle.NORMAL
        } else {
            SimpleListCell.CellStyle.DRILL_DOWN
        }
        cellView.isEnabled = !isDeleting
    }
}
