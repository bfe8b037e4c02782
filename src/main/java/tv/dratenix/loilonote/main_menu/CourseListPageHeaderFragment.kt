/*
 * Header for the course list page. It hides the back and close buttons and titles the page with
 * the subjects string. Only teachers see the edit tool button, which swaps this header for the
 * delete-mode header.
 */
package tv.dratenix.loilonote.main_menu

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.util.ClickBacklash

class CourseListPageHeaderFragment : PageHeaderFragment() {

    override fun onBindView() {
        val context = this.context ?: return

        backButton?.visibility = View.INVISIBLE
        closeButton?.visibility = View.GONE

        val session = drateNixApp?.userSession

        // A missing session or user counts as not a teacher.
        if (session?.signedInUser?.user?.isTeacher ?: false) {
            toolButton?.visibility = View.VISIBLE
            toolButton?.text = getString(R.string.edit)
            toolButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clicks are dropped unless the fragment is resumed and ClickBacklash accepts
                    // them, which stops repeated header swaps.
                    if (!isResumed) {
                        return
                    }
                    if (!ClickBacklash.accept()) {
                        return
                    }
                    val host = this@CourseListPageHeaderFragment.pageHostFragment ?: return
                    host.replaceHeader(CourseListToDeleteHeaderFragment())
                }
            })
        } else {
            // INVISIBLE rather than GONE, so the button still takes up its place in the layout.
            toolButton?.visibility = View.INVISIBLE
        }

        subTitleView?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = context.getString(R.string.subjects)
    }
}
