/*
 * Header shown while courses are being picked for deletion. Its done button goes back through the
 * page host, which ends delete mode. Its onStart and onStop tell the host's front content
 * fragment, if it implements OnInteractionListener, so the content can enter and leave delete mode
 * along with this header.
 */
package tv.dratenix.loilonote.main_menu

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class CourseListToDeleteHeaderFragment : PageHeaderFragment() {
    /**
     * Implemented by the front page content; it is called when this header starts and when it
     * stops.
     */
    interface OnInteractionListener {
        fun onCourseListToDeleteHeaderStarted()
        fun onCourseListToDeleteHeaderStopped()
    }

    override fun onBindView() {
        backButton?.visibility = View.GONE
        closeButton?.visibility = View.GONE

        toolButton?.visibility = View.VISIBLE
        toolButton?.text = getString(R.string.done)
        toolButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!isResumed) { return}
                if (!ClickBacklash.accept()) { return }

                handleException(this@CourseListToDeleteHeaderFragment) {
                    val host = this@CourseListToDeleteHeaderFragment.pageHostFragment
                    host?.goBack()
                }
            }
        })

        subTitleView?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = getString(R.string.select_course_to_delete)
    }

    /**
     * Notifies after super so the fragment is started before the content reacts.
     */
    override fun onStart() {
        super.onStart()
        interactionListener?.onCourseListToDeleteHeaderStarted()
    }

    override fun onStop() {
        super.onStop()
        interactionListener?.onCourseListToDeleteHeaderStopped()
    }

    /**
     * Looked up again on each access; null when there is no host or the content doesn't implement
     * the interface, and then the notifications are skipped.
     */
    private val interactionListener: OnInteractionListener?
        get() = pageHostFragment?.frontPageContentFragment as? OnInteractionListener
}
