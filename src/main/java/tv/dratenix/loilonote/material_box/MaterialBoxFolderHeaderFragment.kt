/*
 * Builds the header bar for a material box page, with two layouts: a root layout when no folder
 * argument is present, and a folder layout otherwise. onBindView reads the folder from the
 * arguments and sets which buttons show and what they do. The tool button opens a popup menu kept
 * in the popup field, and only one popup can exist at a time. Menu items either open the
 * new-folder dialog or ask pageHostFragment to swap in a header for one editing mode. The listener
 * callbacks pass naming and creation results on to the front page's content fragment, but only
 * when it is a MaterialBoxFolderContentFragment.
 */
package tv.dratenix.loilonote.material_box

import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxFolderType
import tv.dratenix.loilonote.util.ClickBacklash

class MaterialBoxFolderHeaderFragment
    : PageHeaderFragment()
    , MaterialBoxCreateNewFolderDialogFragment.OnCreateNewFolderListener
{
    companion object {
        /**
         * Key that newInstance writes the folder under and getFolder reads it back with, so both
         * must use this same value.
         */
        val FOLDER_TAG = createTag("folder")
        
        /**
         * A fragment built with the plain constructor has no folder argument and shows the root
         * layout.
         */
        fun newInstance(folder: MaterialBoxFolder): MaterialBoxFolderHeaderFragment {
            val fragment = MaterialBoxFolderHeaderFragment()
            val arguments = Bundle()
            arguments.putParcelable(FOLDER_TAG, folder)
            fragment.arguments = arguments
            return fragment
        }
    }
    
    // Returns null both when there is no arguments bundle and when the key is missing. Null
    // selects the root layout in onBindView and the home-folder fallback in showPopup.
    private fun getFolder(args: Bundle?) : MaterialBoxFolder? {
        val arguments = args ?: return null
        return arguments.getParcelable<MaterialBoxFolder>(FOLDER_TAG) ?: return null
    }
    
    // Non-null while a popup is open. showPopup will not open a second popup while this is set.
    private var popup: PopupMenu? = null
    
    // Dismisses any open popup so it does not outlive the visible fragment, and clears the field
    // so a later showPopup can run.
    override fun onStop() {
        super.onStop()
        popup?.dismiss()
        popup = null
    }
    
    override fun onBindView() {
        val folder = getFolder(arguments)
        // Root layout: the back button is hidden with INVISIBLE, which keeps its space in the
        // layout, and the close button leaves the page instead.
        if (folder == null) {
            backButton?.visibility = View.INVISIBLE
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener {
                // Clicks are ignored unless the fragment is resumed and ClickBacklash.accept()
                // returns true. The same check guards every button and menu item here.
                if (this@MaterialBoxFolderHeaderFragment.isResumed && ClickBacklash.accept()) {
                    this@MaterialBoxFolderHeaderFragment.handleException {
                        pageHostFragment?.goBack()
                    }
                }
            }
            // If any link in this chain is null the result is false, so a missing session or user
            // gets the non-teacher layout.
            val isTeacher = context?.let { getDrateNixApp(it) }
                ?.userSession?.signedInUser?.user?.isTeacher ?: false
            // At the root, only teachers get the tool menu.
            if (isTeacher) {
                toolButton?.visibility = View.VISIBLE
                toolButton?.setOnClickListener {
                    if (this@MaterialBoxFolderHeaderFragment.isResumed && ClickBacklash.accept()) {
                        this@MaterialBoxFolderHeaderFragment.handleException {
                            showPopup()
                        }
                    }
                }
            }
            else {
                toolButton?.visibility = View.INVISIBLE
            }
            subTitleView?.visibility = View.GONE
            titleView?.visibility = View.VISIBLE
            // If the channel has no subject name, the title is the plain material box string.
            // Otherwise the subject name is put into the format string.
            val subjectName = getDrateNixApp(this)
                ?.userSession?.courseChannel?.subjectName
            if (subjectName == null) {
                titleView?.scrollText = getString(R.string.material_box)
            }
            else {
                titleView?.scrollText = getString(R.string.material_box_format, subjectName)
            }
        }
        else {
            // Folder layout: the back button is shown and the close button is removed with GONE.
            backButton?.visibility = View.VISIBLE
            backButton?.setOnClickListener {
                if (this@MaterialBoxFolderHeaderFragment.isResumed && ClickBacklash.accept()) {
                    this@MaterialBoxFolderHeaderFragment.handleException {
                        pageHostFragment?.goBack()
                    }
                }
            }
            closeButton?.visibility = View.GONE
            val isTeacher = context?.let { getDrateNixApp(it) }
                    ?.userSession?.signedInUser?.user?.isTeacher ?: false
            // Teachers can edit any folder; others only their private folders.
            if (isTeacher ||
                folder.folderType == MaterialBoxFolderType.PRIVATE_FOLDER ||
                folder.folderType == MaterialBoxFolderType.PRIVATE_SUB_FOLDER)
            {
                toolButton?.visibility = View.VISIBLE
                toolButton?.setOnClickListener {
                    if (this@MaterialBoxFolderHeaderFragment.isResumed && ClickBacklash.accept()) {
                        this@MaterialBoxFolderHeaderFragment.handleException {
                            showPopup()
                        }
                    }
                }
            }
            else {
                toolButton?.visibility = View.INVISIBLE
            }
            subTitleView?.visibility = View.GONE
            titleView?.visibility = View.VISIBLE
            titleView?.scrollText = folder.name
        }
    }
    
    // Listeners are cleared before dismiss() so that a dismiss callback cannot run this method
    // again on the same popup.
    fun dismissPopup() {
        popup?.setOnMenuItemClickListener(null)
        popup?.setOnDismissListener(null)
        popup?.dismiss()
        popup = null
    }
    
    fun showPopup() {
        // Stops repeated taps from stacking popups.
        if (popup != null) return
        
        popup = PopupMenu(context, toolButton)
        popup?.let { popup ->
            popup.menuInflater.inflate(R.menu.material_box_popup_menu, popup.menu)
            // Closing the popup in any way, such as tapping outside, clears the field through
            // dismissPopup.
            popup.setOnDismissListener {
                dismissPopup()
            }
            popup.setOnMenuItemClickListener {
                // Returning false reports the item as not handled, for example when the fragment
                // is not resumed.
                if (this@MaterialBoxFolderHeaderFragment.isResumed && ClickBacklash.accept()) {
                    when (it.itemId) {
                     R.id.material_box_edit_popup_menu_create_new_folder -> {
                         // Uses the folder argument if there is one. At the root it uses the home
                         // folder of the course's material box root instead.
                         var contentType = getFolder(arguments)
                         if (contentType == null) {
                             contentType = getDrateNixApp(this)
                                 ?.userSession?.courseChannel?.courseInfo?.materialBoxRoot?.homeFolder
                         }
                         if (contentType != null) {
                             // Starts from the default name, which onFolderNamed may change in
                             // place to make it unique. If the front content is another type, the
                             // default stays unchanged.
                             val folderName = getString(R.string.default_folder_name).let { fnb ->
                                 val folderNameBuilder = StringBuilder(fnb)
                                 onFolderNamed(folderNameBuilder)
                                 folderNameBuilder.toString()
                             }
                             MaterialBoxCreateNewFolderDialogFragment
                                 .newInstance(contentType, folderName)
                                 .show(childFragmentManager, null)
                             true
                         }
                         else {
                             // No dialog opens when neither a folder nor a home folder can be
                             // found.
                             false
                         }
                     }
                     R.id.material_box_edit_popup_menu_rename -> {
                         // Rename, copy, move and delete each replace this header with a header
                         // for that mode.
                         pageHostFragment?.replaceHeader(MaterialBoxFolderHeaderToRenameFragment())
                         true
                     }
                     R.id.material_box_edit_popup_menu_copy -> {
                         pageHostFragment?.replaceHeader(MaterialBoxFolderHeaderToCopyFragment())
                         true
                     }
                     R.id.material_box_edit_popup_menu_move -> {
                         pageHostFragment?.replaceHeader(MaterialBoxFolderHeaderToMoveFragment())
                         true
                     }
                     R.id.material_box_edit_popup_menu_delete -> {
                         pageHostFragment?.replaceHeader(MaterialBoxFolderHeaderToDeleteFragment())
                         true
                     }
                     else -> {
                         false
                     }
                  }
                }
                else {
                    false
                }
            }
            popup.show()
        }
    }
    
    // Implements the dialog listener's naming hook. showPopup above also calls it directly.
    override fun onFolderNamed(folderName: StringBuilder) {
        (pageHostFragment?.frontPageContentFragment as? MaterialBoxFolderContentFragment)
            ?.checkFolderNameAndMakeUnique(folderName)
    }
    
    // Passes the created folder to the front content fragment. If that fragment is another type,
    // the folder is ignored.
    override fun onNewFolderCreated(newFolder: MaterialBoxFolder) {
        (pageHostFragment?.frontPageContentFragment as? MaterialBoxFolderContentFragment)
            ?.onNewFolderCreated(newFolder)
    }
}
