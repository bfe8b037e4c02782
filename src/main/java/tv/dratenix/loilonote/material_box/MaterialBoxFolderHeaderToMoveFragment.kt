/*
 * Shows the header while the user picks material box items to move. It hides the back, close and
 * subtitle views and shows a prompt title and a done button. Pressing done sends the page host
 * back one page. The host's front page content fragment must implement OnInteractionListener; it
 * is told in onStart and onStop when this header becomes visible and when it goes away.
 */
package tv.dratenix.loilonote.material_box

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class MaterialBoxFolderHeaderToMoveFragment: PageHeaderFragment() {

    override fun onBindView() {
        // If the fragment has no context, binding stops here and no view is changed, including the
        // done button's listener.
        val context = context ?: return

        backButton?.visibility = View.GONE
        closeButton?.visibility = View.GONE
        subTitleView?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = context.getString(R.string.select_item_to_move)
        toolButton?.visibility = View.VISIBLE
        toolButton?.text = context.getString(R.string.done)
        toolButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Clicks are dropped while the fragment is not resumed or when
                // ClickBacklash.accept() returns false.
                if (!isResumed || !ClickBacklash.accept()) return
                handleException(this@MaterialBoxFolderHeaderToMoveFragment) {
                    pageHostFragment?.goBack()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        getListener().onMaterialBoxFolderHeaderToMoveStarted()
    }

    override fun onStop() {
        super.onStop()
        // The listener is notified after super.onStop.
        getListener().onMaterialBoxFolderHeaderToMoveStopped()
    }

    private fun getListener(): OnInteractionListener {
        // The front content fragment is looked up fresh each time. It must implement
        // OnInteractionListener.
        return pageHostFragment?.frontPageContentFragment as OnInteractionListener
    }

    interface OnInteractionListener {
        fun onMaterialBoxFolderHeaderToMoveStarted()
        fun onMaterialBoxFolderHeaderToMoveStopped()
    }
}
