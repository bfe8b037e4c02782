/*
 * Sets up the page header for the past-subjects page: only the back button and the title are
 * shown, the close button and subtitle are removed, and the tool button is hidden.
 */
package tv.dratenix.loilonote.main_menu

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class ArchivedYearsListPageHeaderFragment : PageHeaderFragment() {

    override fun onBindView() {
        // Without a context the header is left as it is.
        val context = context ?: return
        backButton?.visibility = View.VISIBLE
        backButton?.setOnClickListener {
            // Clicks are dropped unless the fragment is resumed and ClickBacklash accepts them;
            // going back then runs inside handleException.
            if(!isResumed) {
                return@setOnClickListener
            }

            if(!ClickBacklash.accept()) {
                return@setOnClickListener
            }

            handleException(this) {
                pageHostFragment?.goBack()
            }
        }

        closeButton?.visibility = View.GONE

        // INVISIBLE keeps the tool button's space in the layout, unlike the GONE views.
        toolButton?.visibility = View.INVISIBLE

        subTitleView?.visibility = View.GONE

        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = context.getString(R.string.past_subjects)

    }
}
