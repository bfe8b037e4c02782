package tv.dratenix.loilonote.main_menu

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * Header of the first page of the copy-note dialog: a Cancel button that leaves the dialog, and
 * the title.
 */
class QueryCopyNoteToPageHeaderFragment : PageHeaderFragment() {
    override fun onBindView() {
        backButton?.visibility = View.GONE
        closeButton?.visibility = View.VISIBLE
        closeButton?.text = getString(R.string.cancel)
        closeButton?.setOnClickListener {
            // Ignores taps while the page is not resumed, for example during a transition, and
            // taps that come too soon after an earlier one.
            if (!isResumed || !ClickBacklash.accept()) { return@setOnClickListener }
            // Going back from the first page leaves the dialog.
            handleException { pageHostFragment?.goBack() }
        }
        subTitleView?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = getString(R.string.copy_note_to)
        // INVISIBLE rather than GONE keeps the tool button's space in the header.
        toolButton?.visibility = View.INVISIBLE
    }
}
