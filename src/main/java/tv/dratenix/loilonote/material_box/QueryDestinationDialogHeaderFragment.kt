/*
 * Fills in the shared page header of the destination dialog in one of three modes chosen from its
 * arguments. With no folder, it shows a cancel button and a material box title, named after the
 * course subject when the session has one. With the destination root folder, it shows a cancel
 * button and the folder name. With any deeper folder, it shows a back button and the folder name.
 * Every button calls pageHostFragment.goBack, and the tool button is hidden in all modes.
 */
package tv.dratenix.loilonote.material_box

import android.os.Bundle
import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.util.ClickBacklash

class QueryDestinationDialogHeaderFragment : PageHeaderFragment() {
    override fun onBindView()
    {
        // A missing arguments bundle or key yields false, because the comparison with true treats
        // null as false.
        val isDestinationRoot = this.arguments?.getBoolean(IS_DESTINATION_ROOT_TAG) == true
        val folder = this.arguments?.getParcelable<MaterialBoxFolder>(FOLDER_TAG)

        when {
            // This branch is checked first, so newInstance(true, null) from the dialog's first
            // page lands here and not in the root branch.
            folder == null -> {
                backButton?.visibility = View.GONE
                closeButton?.visibility = View.VISIBLE
                closeButton?.text = getString(R.string.cancel)
                closeButton?.setOnClickListener {
                    // Taps are ignored while the fragment is not resumed or when
                    // ClickBacklash.accept returns false.
                    if (!isResumed || !ClickBacklash.accept()) { return@setOnClickListener }
                    handleException { pageHostFragment?.goBack() }
                }
                subTitleView?.visibility = View.GONE
                titleView?.visibility = View.VISIBLE

                // Every link in the chain may be null, and any null falls back to the plain
                // material box label.
                val subjectName = getDrateNixApp(this)?.userSession?.courseChannel?.subjectName
                titleView?.scrollText = if (subjectName != null) {
                    getString(R.string.material_box_format, subjectName)
                }
                else {
                    getString(R.string.material_box)
                }

                // INVISIBLE keeps the button's layout space, unlike GONE.
                toolButton?.visibility = View.INVISIBLE
            }
            // Here folder is smart-cast to non-null, so its name can be read directly.
            isDestinationRoot -> {
                backButton?.visibility = View.GONE
                closeButton?.visibility = View.VISIBLE
                closeButton?.text = getString(R.string.cancel)
                closeButton?.setOnClickListener {
                    if (!isResumed || !ClickBacklash.accept()) { return@setOnClickListener }
                    handleException { pageHostFragment?.goBack() }
                }
                subTitleView?.visibility = View.GONE
                titleView?.visibility = View.VISIBLE
                titleView?.scrollText = folder.name
                toolButton?.visibility = View.INVISIBLE
            }
            else -> {
                backButton?.visibility = View.VISIBLE
                backButton?.setOnClickListener {
                    if (!isResumed || !ClickBacklash.accept()) { return@setOnClickListener }
                    handleException { pageHostFragment?.goBack() }
                }
                closeButton?.visibility = View.GONE
                subTitleView?.visibility = View.GONE
                titleView?.visibility = View.VISIBLE
                titleView?.scrollText = folder.name
                toolButton?.visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        private const val IS_DESTINATION_ROOT_TAG = "is_destination_root"
        private const val FOLDER_TAG = "folder"

        /**
         * The bundle uses MaterialBoxFolder's class loader so the folder parcelable can be read
         * back in onBindView.
         */
        fun newInstance(isDestinationRoot: Boolean, folder: MaterialBoxFolder?): QueryDestinationDialogHeaderFragment {
            return QueryDestinationDialogHeaderFragment().apply {
                arguments = Bundle(MaterialBoxFolder::class.java.classLoader).apply {
                    putBoolean(IS_DESTINATION_ROOT_TAG, isDestinationRoot)
                    putParcelable(FOLDER_TAG, folder)
                }
            }
        }
    }
}
