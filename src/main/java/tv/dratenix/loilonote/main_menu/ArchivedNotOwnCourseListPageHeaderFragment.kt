/*
 * Builds the header of the archived not-own course list page. It shows the year from the arguments
 * as the subtitle under a fixed title, hides the close button, hides the tool button while keeping
 * its space, and wires the back button to return the parent page host to the previous page.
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

/**
 * 他の先生の古い学年の科目一覧のページ のヘッダー部分のFragment
 */
class ArchivedNotOwnCourseListPageHeaderFragment : PageHeaderFragment() {

    private var year: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when there are no arguments, and in that case onBindView sets nothing.
        year = arguments?.getInt(YEAR_TAG)
    }

    @SuppressLint("StringFormatMatches")
    override fun onBindView() {
        val context = this.context ?: return
        val year = year ?: return
        backButton?.visibility = View.VISIBLE
        backButton?.setOnClickListener {
            // Clicks are ignored while the fragment is not resumed or when ClickBacklash.accept()
            // refuses them, so quick repeated taps do not trigger extra back navigations.
            if (!isResumed) return@setOnClickListener
            // バックログを避ける
            if (!ClickBacklash.accept()) return@setOnClickListener
            handleException(this) {
                pageHostFragment?.goBack()
            }
        }
        closeButton?.visibility = View.GONE

        // INVISIBLE, unlike GONE, keeps the button's layout space.
        toolButton?.visibility = View.INVISIBLE

        subTitleView?.visibility = View.VISIBLE
        subTitleView?.text = context.getString(R.string.year_format, year)

        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = context.getString(R.string.other_teacher_subjects)
    }

    companion object {

        private val YEAR_TAG = createTag("year")

        /**
         * インスタンス生成メソッド
         *
         * @param year 年度
         *
         * @return ArchivedNotOwnCourseListPageHeaderFragment
         */
        fun newInstance(year: Int): ArchivedNotOwnCourseListPageHeaderFragment {
            val fragment = ArchivedNotOwnCourseListPageHeaderFragment()
            val args = Bundle()
            args.putInt(YEAR_TAG, year)
            fragment.arguments = args
            return fragment
        }
    }
}
