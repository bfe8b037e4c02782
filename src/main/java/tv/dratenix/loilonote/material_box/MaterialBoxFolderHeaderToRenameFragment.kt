/*
 * Shows the header while the user picks material box items to rename. It hides the back, close and
 * subtitle views and shows a prompt title and a done button. Pressing done sends the page host
 * back to the previous page. onStart and onStop notify the host's front page content fragment,
 * which must implement OnInteractionListener, when this header becomes visible and when it goes
 * away.
 */
package tv.dratenix.loilonote.material_box

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class MaterialBoxFolderHeaderToRenameFragment: PageHeaderFragment() {

    override fun onBindView() {
        backButton?.visibility = View.GONE
        closeButton?.visibility = View.GONE
        subTitleView?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = getString(R.string.select_item_to_rename)
        toolButton?.visibility = View.VISIBLE
        toolButton?.text = getString(R.string.done)
        toolButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The click is ignored unless the fragment is resumed and ClickBacklash.accept()
                // returns true. goBack is wrapped in handleException.
                if (!isResumed || !ClickBacklash.accept()) return
                handleException(this@MaterialBoxFolderHeaderToRenameFragment) {
                    pageHostFragment?.goBack()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        getListener().onMaterialBoxFolderHeaderToRenameStarted()
    }

    override fun onStop() {
        super.onStop()
        // The listener hears of the stop after super.onStop.
        getListener().onMaterialBoxFolderHeaderToRenameStopped()
    }

    private fun getListener(): OnInteractionListener {
        // The front content fragment is resolved on every call, and its cast to
        // OnInteractionListener must succeed.
        return pageHostFragment?.frontPageContentFragment as OnInteractionListener
    }

    interface OnInteractionListener {
        fun onMaterialBoxFolderHeaderToRenameStarted()
        fun onMaterialBoxFolderHeaderToRenameStopped()
    }
}
