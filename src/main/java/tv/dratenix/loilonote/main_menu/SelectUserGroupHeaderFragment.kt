/*
 * Sets up the page header for choosing a user group. The back button and subtitle are hidden. A
 * Cancel button returns to the page host, and an Edit button swaps in
 * SelectUserGroupToDeleteHeaderFragment. The course-adding title is shown.
 */
package tv.dratenix.loilonote.main_menu

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * グループヘッダフラグメント
 */
class SelectUserGroupHeaderFragment : PageHeaderFragment() {


    override fun onBindView() {

        // 戻るボタン
        backButton?.visibility = View.GONE

        // キャンセルボタン
        closeButton?.visibility = View.VISIBLE
        closeButton?.text = getString(R.string.cancel)
        closeButton?.setOnClickListener {
            // A tap counts only while resumed and when ClickBacklash.accept() returns true. Any
            // exception from going back is passed to handleException.
            if(isResumed && ClickBacklash.accept()) {
                handleException {
                    // ページホストフラグメントに直接戻す
                    pageHostFragment?.goBack()
                }
            }
        }

        // 編集ボタン
        toolButton?.visibility = View.VISIBLE
        toolButton?.text = getString(R.string.edit)
        toolButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                if(isResumed) {
                    // The header is replaced by a new SelectUserGroupToDeleteHeaderFragment
                    // created without arguments.
                    pageHostFragment?.replaceHeader(SelectUserGroupToDeleteHeaderFragment())
                }
            }
        }

        // サブタイトル
        subTitleView?.visibility = View.GONE

        // タイトル
        titleView?.visibility = View.VISIBLE
        titleView?.scrollText = getString(R.string.add_course_title)
    }
}
