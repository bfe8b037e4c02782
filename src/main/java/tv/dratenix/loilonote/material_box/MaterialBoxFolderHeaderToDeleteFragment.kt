/*
 * Shows the header while the user picks material box items to delete. It hides the back, close and
 * subtitle views and shows a prompt title and a done button. Pressing done sends the page host
 * back one page. onStart and onStop report this header's visibility to the host's front page
 * content fragment, which must implement OnInteractionListener.
 */
package tv.dratenix.loilonote.material_box

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class MaterialBoxFolderHeaderToDeleteFragment: PageHeaderFragment() {

    override fun onBindView() {
        backButton?.visibility = View.GONE
        closeButton?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = getString(R.string.select_item_to_delete)
        subTitleView?.visibility = View.GONE
        toolButton?.visibility = View.VISIBLE
        toolButton?.text = getString(R.string.done)
        toolButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // A click only counts when the fragment is resumed and ClickBacklash.accept()
                // returns true. goBack then runs inside handleException.
                if (!isResumed || !ClickBacklash.accept()) return
                handleException(this@MaterialBoxFolderHeaderToDeleteFragment) {
                    pageHostFragment?.goBack()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        getListener().onMaterialBoxFolderHeaderToDeleteStarted()
    }

    override fun onStop() {
        // Unlike the copy, move and rename headers, this one tells the listener before
        // super.onStop runs.
        getListener().onMaterialBoxFolderHeaderTODeleteStopped()
        super.onStop()
    }

    private fun getListener(): OnInteractionListener {
        // The front content fragment is resolved on each call. It must implement this interface or
        // the cast throws.
        return pageHostFragment?.frontPageContentFragment as OnInteractionListener
    }

    interface OnInteractionListener {
        fun onMaterialBoxFolderHeaderToDeleteStarted()
        fun onMaterialBoxFolderHeaderTODeleteStopped()
    }
}
