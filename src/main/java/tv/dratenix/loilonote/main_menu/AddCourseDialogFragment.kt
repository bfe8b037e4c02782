/*
 * Shows a dialog that opens on a user-group selection page; when a course is added while it is
 * resumed, it dismisses itself and passes the course on.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import tv.dratenix.loilonote.core.PageHostDialogFragment
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.UserGroupTag

class AddCourseDialogFragment : PageHostDialogFragment() {
    interface OnCourseAddedListener {
        fun onCourseAdded(course: Course, userGroup: UserGroupTag?)
    }

    override fun onRequestInitialPage(savedInstanceState: Bundle?) {
        val header = SelectUserGroupHeaderFragment()

        val page = SelectUserGroupContentFragment()

        setInitialPage(header, page)
    }

    fun onCourseAdded(course: Course, userGroup: UserGroupTag? = null) {
        if (!isResumed) {
            return
        }

        dismiss()

        // The parent fragment is preferred over the activity; if neither implements the listener,
        // the course is dropped after dismissal.
        val listener = (parentFragment as? OnCourseAddedListener)
            ?: (activity as? OnCourseAddedListener)

        listener?.onCourseAdded(course, userGroup)
    }
}
