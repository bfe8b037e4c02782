/*
 * Holds the course rows shown by the adapter, plus two status flags. reset rebuilds the rows from
 * a course list and marks where each user group starts. invalidate, notifyStartLoading and
 * notifyLoadFinished move the flags. Only the two flags are parceled, so a restored source starts
 * with no items.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Parcel
import android.os.Parcelable

import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class NotOwnCoursesListViewSource(
    isInvalidated: Boolean = false,
    isLoading: Boolean = false
): Parcelable {
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<NotOwnCoursesListViewSource> {
            // A null parcel yields null instead of an instance.
            override fun createFromParcel(parcel: Parcel?): NotOwnCoursesListViewSource? {
                if (parcel == null) return null

                // The reads follow the order writeToParcel writes in: isInvalidated first, then
                // isLoading.
                return NotOwnCoursesListViewSource(parcel.readBoolean(), parcel.readBoolean())
            }

            override fun newArray(size: Int) = arrayOfNulls<NotOwnCoursesListViewSource>(size)
        }
    }

    private val items = arrayListOf<CourseListItem>()

    var isInvalidated = isInvalidated
        private set

    var isLoading = isLoading
        private set

    fun invalidate() { this.isInvalidated = true }

    val size: Int get() = this.items.size

    /**
     * Any position at or past size returns null instead of throwing.
     */
    fun getItemAt(position: Int): CourseListItem? {
        return if (position < this.items.size) {
            this.items[position]
        } else {
            null
        }
    }

    fun reset(list: List<Course>) {
        // Earlier rows are discarded, so the list is fully replaced rather than appended to.
        this.items.clear()

        // A new section starts whenever the user group changes
        var userGroupId = 0L
        // Example: group ids 3, 3, 5 give section-first flags true, false, true. The tracker
        // starts at 0, so a first course whose group id is 0 does not start a section.
        for (course in list) {
            this.items.add(CourseListItem(course, course.userGroupId != userGroupId, course.subjectName))
            userGroupId = course.userGroupId
        }
    }

    fun notifyStartLoading() {
        // Starting a load clears the invalidation flag, so invalidate must be called again to mark
        // later staleness.
        this.isInvalidated = false
        this.isLoading = true
    }

    fun notifyLoadFinished() {
        this.isLoading = false
    }

    /**
     * When dest is null, nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeBoolean(this.isInvalidated)
        dest?.writeBoolean(this.isLoading)
    }

    override fun describeContents() = 0
}
