/*
 * Shows the header while the user picks material box items to copy. It hides the back, close and
 * subtitle views and shows a title prompt and a done button. Pressing done sends the page host
 * back to the previous page. onStart and onStop tell the host's front page content fragment, which
 * must implement OnInteractionListener, when this header becomes visible and when it goes away.
 */
package tv.dratenix.loilonote.material_box

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class MaterialBoxFolderHeaderToCopyFragment: PageHeaderFragment() {

    override fun onBindView() {
        backButton?.visibility = View.GONE
        closeButton?.visibility = View.GONE
        subTitleView?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = getString(R.string.select_item_to_copy)
        toolButton?.visibility = View.VISIBLE
        toolButton?.text = getString(R.string.done)
        toolButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // A click is ignored unless the fragment is resumed and ClickBacklash.accept()
                // returns true. The only action is going back, run through handleException.
                if (!isResumed || !ClickBacklash.accept()) return
                handleException(this@MaterialBoxFolderHeaderToCopyFragment) {
                    pageHostFragment?.goBack()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // The listener is told only after super.onStart has finished.
        getListener().onMaterialBoxFolderHeaderToCopyStarted()
    }

    override fun onStop() {
        super.onStop()
        // The listener is told after super.onStop. The delete header uses the opposite order.
        getListener().onMaterialBoxFolderHeaderToCopyStopped()
    }

    private fun getListener(): OnInteractionListener {
        // The lookup runs on every call and is not cached. The cast fails if the front content
        // fragment does not implement OnInteractionListener.
        return pageHostFragment?.frontPageContentFragment as OnInteractionListener
    }

    interface OnInteractionListener {
        fun onMaterialBoxFolderHeaderToCopyStarted()
        fun onMaterialBoxFolderHeaderToCopyStopped()
    }
}
