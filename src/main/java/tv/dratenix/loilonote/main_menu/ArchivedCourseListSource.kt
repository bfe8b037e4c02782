/*
 * Holds a flat, position-indexed list for an archived-course view. Course rows built by reset come
 * first, followed by optional CourseMenu rows, which contain an other-teacher-subjects entry only
 * for signed-in teachers. The loading flags move through invalidate, notifyStartLoading and
 * notifyLoadFinished. Only those two flags are parceled, so the courses and the menu must be
 * rebuilt after restore.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class ArchivedCourseListSource(
    isInvalidated: Boolean = false,
    isLoading: Boolean = false
) : Parcelable {
    var isInvalidated = isInvalidated
        private set

    var isLoading = isLoading
        private set

    /**
     * Entries are fixed at construction from the teacher check made here, while
     * isOtherTeacherSubjectsEnable re-reads the session on each access, so the two can differ if
     * the session changes later.
     */
    inner class CourseMenu(val context: Context) {
        private val menu = ArrayList<CourseListItem>()

        var listItemOtherTeacherSubjects: CourseListItem? = null

        init {
            menu.clear()

            val drateNixApp = context.drateNixApp
            val isTeacher = drateNixApp.userSession
                ?.signedInUser
                ?.user
                ?.isTeacher ?: false

            if (isTeacher) {
                listItemOtherTeacherSubjects = CourseListItem(
                    null,
                    true,
                    context.getString(R.string.other_teacher_subjects)
                )
                menu.add(listItemOtherTeacherSubjects!!)
            }
        }

        val count: Int
            get() = menu.size

        val isOtherTeacherSubjectsEnable: Boolean
            get() {
                val drateNixApp = context.drateNixApp
                return drateNixApp.userSession
                    ?.signedInUser
                    ?.user
                    ?.isTeacher ?: false
            }

        /**
         * Returns -1 when no other-teacher entry was added, because indexOf(null) finds nothing in
         * a list of non-null items.
         */
        val otherTeacherSubjectsIndex: Int
            get() = menu.indexOf(listItemOtherTeacherSubjects)

        fun getMenuItem(index: Int) = menu[index]
    }

    var menu: CourseMenu? = null

    private val courseItems = ArrayList<CourseListItem>()

    /**
     * Counts course rows plus menu rows; for example, 5 courses and a teacher menu give 6.
     */
    val size: Int
        get() {
            var menuSize = 0
            if (menu != null) {
                menuSize = menu!!.count
            }
            return courseItems.size + menuSize
        }

    fun initializeMenu(context: Context) {
        this.menu = CourseMenu(context)
    }

    fun invalidate() {
        isInvalidated = true
    }

    /**
     * Starting a load clears the invalidated flag, so a later invalidate() during the load marks
     * the data stale again.
     */
    fun notifyStartLoading() {
        isInvalidated = false
        isLoading = true
    }

    fun notifyLoadFinished() {
        isLoading = false
    }

    // Groups courses by user group (ordered by group name, then subject name);
    // the first course of each group is marked as the group head.
    fun reset(list: List<Course>) {
        courseItems.clear()

        list
            .groupBy { it.userGroupId }
            .map { (_, value) ->
                Pair(
                    value.first().userGroupName,
                    value.sortedBy { it.subjectName }
                )
            }
            .sortedBy { it.first }
            .forEach {
                // The index restarts at 0 in each group, so groups A with [Art, Math] and B with
                // [Bio] mark Art and Bio as section heads.
                it.second.forEachIndexed { index, course ->
                    var courseItem = CourseListItem(course, isSectionFirst = index == 0, displayText = course.subjectName)
                    courseItems.add(courseItem)
                }
            }
    }

    /**
     * Positions below courseItems.size map to courses, and higher positions are offset into the
     * menu, so with 3 courses position 3 is menu item 0; null comes back only when no menu exists.
     */
    fun getItemAt(position: Int): CourseListItem? {
        if (position < courseItems.size) {
            return courseItems[position]
        } else if (menu != null) {
            return menu!!.getMenuItem(position - courseItems.size)
        }

        return null
    }

    /**
     * Only course rows are mapped, so menu rows, whose course is null, never reach the non-null
     * assertion.
     */
    val courses: List<Course>
        get() = courseItems.map { it.course!! }

    fun isOtherTeacherSubjectsIndex(itemIndex: Int): Boolean {
        if (menu != null && menu!!.isOtherTeacherSubjectsEnable) {
            // Adds the course count to turn the menu-local index into an overall list position.
            return itemIndex == courseItems.size + menu!!.otherTeacherSubjectsIndex
        }

        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the two flags in the same order that createFromParcel reads them back.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeBoolean(isInvalidated)
        dest?.writeBoolean(isLoading)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ArchivedCourseListSource?> = object : Parcelable.Creator<ArchivedCourseListSource?> {
            override fun createFromParcel(source: Parcel?): ArchivedCourseListSource? {
                return source?.run {
                    ArchivedCourseListSource(
                        isInvalidated = source.readBoolean(),
                        isLoading = source.readBoolean()
                    )
                }
            }

            override fun newArray(size: Int): Array<ArchivedCourseListSource?> = arrayOfNulls(size)
        }
    }
}
