/*
 * Builds the page header shown while the user picks a group to delete, with the back and close
 * buttons hidden and one tool button labelled done. Tapping done asks the host to go back. On
 * start and stop, the header tells the host's front content fragment, but only if that fragment
 * implements OnInteractionListener.
 */
package tv.dratenix.loilonote.main_menu

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class SelectUserGroupToDeleteHeaderFragment : PageHeaderFragment() {
    interface OnInteractionListener {
        fun onDeleteUserGroupHeaderStarted()
        fun onDeleteUserGroupHeaderStopped()
    }

    override fun onBindView() {
        backButton?.visibility = View.GONE
        closeButton?.visibility = View.GONE
        toolButton?.visibility = View.VISIBLE
        toolButton?.text = getString(R.string.done)
        toolButton?.setOnClickListener {
            // A tap is acted on only while the fragment is resumed and ClickBacklash.accept()
            // returns true; otherwise it is dropped.
            if (isResumed && ClickBacklash.accept()) {
                handleException {
                    pageHostFragment?.goBack()
                }
            }
        }
        subTitleView?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = getString(R.string.select_group_to_delete)
    }

    override fun onStart() {
        super.onStart()
        // The listener is looked up again on each call, so a content fragment swapped in later is
        // still reached.
        getInteractionListener()?.onDeleteUserGroupHeaderStarted()
    }

    override fun onStop() {
        super.onStop()
        getInteractionListener()?.onDeleteUserGroupHeaderStopped()
    }

    private fun getInteractionListener(): OnInteractionListener? {
        // The safe cast gives null when the front content fragment lacks the interface, and then
        // the start and stop calls are skipped.
        return pageHostFragment?.frontPageContentFragment as? OnInteractionListener
    }
}
