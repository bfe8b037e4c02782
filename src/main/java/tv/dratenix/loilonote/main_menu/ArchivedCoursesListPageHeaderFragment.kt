/*
 * Configures the header of one year's archived-course page, with a back button, no close button,
 * the subjects title and the year as subtitle. Binding is skipped when there is no context or no
 * year.
 */
package tv.dratenix.loilonote.main_menu

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class ArchivedCoursesListPageHeaderFragment : PageHeaderFragment() {
    companion object {
        private val YEAR_TAG = createTag("archived_courses")

        fun newInstance(year: Int): ArchivedCoursesListPageHeaderFragment {
            return ArchivedCoursesListPageHeaderFragment().apply {
                arguments = Bundle().apply {
                    putInt(YEAR_TAG, year)
                }
            }
        }
    }

    private var year: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getInt returns 0 for a missing key, so year is null only when the fragment has no
        // arguments.
        year = arguments?.getInt(YEAR_TAG)
    }

    @SuppressLint("StringFormatMatches")
    override fun onBindView() {
        if (context == null) {
            return
        }

        val year = year ?: return

        backButton?.visibility = View.VISIBLE
        backButton?.setOnClickListener {
            // Clicks are ignored unless the fragment is resumed and ClickBacklash accepts them,
            // and the navigation runs inside handleException.
            if (isResumed) {
                if (ClickBacklash.accept()) {
                    handleException {
                        pageHostFragment?.goBack()
                    }
                }
            }
        }

        closeButton?.visibility = View.GONE

        // INVISIBLE, unlike GONE, keeps the tool button's space in the layout.
        toolButton?.visibility = View.INVISIBLE

        subTitleView?.visibility = View.VISIBLE
        subTitleView?.text = requireContext().run {
            getString(R.string.year_format, year)
        }

        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = requireContext().getString(R.string.subjects)
    }
}
