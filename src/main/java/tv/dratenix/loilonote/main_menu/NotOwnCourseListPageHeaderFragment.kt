/*
 * Sets up the shared page header for the other-teacher course list, showing only the back button
 * and the title, which comes from a string resource. Back navigates to the previous page only
 * while the fragment is resumed and ClickBacklash accepts the click, and any exception from the
 * navigation goes to handleException.
 */
package tv.dratenix.loilonote.main_menu

import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class NotOwnCourseListPageHeaderFragment: PageHeaderFragment() {

    override fun onBindView() {
        backButton?.visibility = VISIBLE
        backButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                handleException {
                    pageHostFragment?.goBack()
                }
            }
        }

        closeButton?.visibility = GONE
        toolButton?.visibility = INVISIBLE
        subTitleView?.visibility = GONE
        titleView?.visibility = VISIBLE
        titleView?.scrollText = context?.getString(R.string.other_teacher_subjects) ?: ""
    }
}
