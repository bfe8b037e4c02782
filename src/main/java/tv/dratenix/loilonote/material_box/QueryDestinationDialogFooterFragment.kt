/*
 * Draws the select button at the bottom of the destination dialog. Its label is the text given to
 * newInstance, or the move string when no text is in the arguments. A click is forwarded to the
 * host page's front content fragment, which must implement OnFooterListener.
 */
package tv.dratenix.loilonote.material_box

import android.os.Bundle
import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageFooterFragment
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * 教材ボックス内のフォルダやファイルを「コピー」/「移動」させるときの移動先を選択するダイアログのフッター（選択ボタン）を描画するフラグメントです。
 */
class QueryDestinationDialogFooterFragment : PageFooterFragment() {

    override fun onBindView() {
        button?.visibility = View.VISIBLE
        button?.text = arguments?.getString(TEXT_TAG) ?:
                context?.getString(R.string.move_to_this_folder)

        button?.setOnClickListener {
            // A click is dropped unless the fragment is resumed and ClickBacklash.accept() returns
            // true.
            if (isResumed && ClickBacklash.accept()) {
                getLister().onSelectButtonClicked()
            }
        }
    }

    private fun getLister(): OnFooterListener {
        // The cast throws if the front content fragment is null or does not implement
        // OnFooterListener.
        return this.pageHostFragment?.frontPageContentFragment as QueryDestinationDialogFooterFragment.OnFooterListener
    }

    interface OnFooterListener {
        fun onSelectButtonClicked()
    }
    companion object {
        private const val TEXT_TAG = "text"
        fun newInstance(text : String) : QueryDestinationDialogFooterFragment {
            val f = QueryDestinationDialogFooterFragment()
            val arg = Bundle()
            arg.putString(TEXT_TAG, text)
            f.arguments = arg
            return f
        }
    }

}
