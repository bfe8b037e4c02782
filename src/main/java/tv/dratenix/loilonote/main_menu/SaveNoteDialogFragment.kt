/*
 * Shows a non-cancelable spinner dialog while a note is saved, then routes the outcome. onCreate
 * restores an optional transit bundle from the arguments, onCreateDialog builds the spinner, and
 * onActivityCreated attaches the result observer before calling saveImmedeate. On success the
 * dialog closes and the transit bundle goes to the parent fragment, or else the activity, that
 * implements OnCompletedListener. On error the dialog closes and an ExceptionEvent is posted on
 * the app bus.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.SaveNoteDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

/**
 * 保存中ダイアログフラグメント
 */
class SaveNoteDialogFragment : AppCompatDialogFragment() {
    /**
     * 保存処理完了リスナインターフェース<br/>
     * このフラグメントの親フラグメント又は親アクティビティがこのインターフェースを実装している場合、
     * このフラグメントは保存処理が完了すると親フラグメント/親アクティビティのメソッドをコールする<br/>
     * 但し、親フラグメント/親アクティビティは保存処理完了リスナインターフェースの為にインターフェース実装しなければならないものではなく、
     * インターフェースを実装したくなければコンテナアクティビティが実装すれば良い
     */
    interface OnCompletedListener {
        /**
         * 保存処理完了が呼ばれる
         *
         * @param transit Transit情報
         */
        fun onSaveNoteCompleted(transit: Bundle?)
    }

    /**
     * Stays null until onActivityCreated; ViewModelProviders.of(this) scopes it to this fragment,
     * so it survives a configuration change.
     */
    private var viewModel: SaveNoteDialogViewModel? = null

    /**
     * Transit情報
     */
    private var transit: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside touches cannot close the dialog, so it is closed by the dismiss()
        // calls in the result observer.
        isCancelable = false

        // Transit情報復元
        val args = arguments
        // Arguments may be null or lack the key, and transit then stays null, so listeners receive
        // null.
        if (args != null && args.containsKey(TRANSIT_TAG)) {
            transit = args.getBundle(TRANSIT_TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.saving_note))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModel取得
        viewModel = ViewModelProviders.of(this).get(SaveNoteDialogViewModel::class.java)

        // 結果リスナ設定
        viewModel?.result?.observe(
            this,
            Observer<Result<Unit>> { it ->
                it ?: return@Observer
                // The result is handled on a later UI pass, and only while started; a result that
                // arrives once the fragment has stopped is dropped.
                postOnUi {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        // handled is null on cancel; otherwise it is the value of the safe-call
                        // chain in the branch taken. On success that value is null when no
                        // listener was found, and on error it is null when the context or app is
                        // missing.
                        val handled = if (!it.cancelToken.isCanceled) {
                            val exception = it.exception
                            if (exception != null) {
                                dismiss()
                                // The context can already be gone here, and then nothing is
                                // posted.
                                context?.getDrateNixApp()?.busPost(ExceptionEvent(exception))
                            } else {
                                // The parent fragment wins over the hosting activity; if neither
                                // implements the listener, the call is skipped.
                                dismiss()
                                ((parentFragment as? OnCompletedListener)
                                        ?: (activity as? OnCompletedListener))
                                        ?.onSaveNoteCompleted(transit)
                            }
                        } else {
                            null
                        }
                        // 通知先が無い場合もキャンセル扱いで閉じる
                        if (handled == null) {
                            LoiLog.d("Canceled.")
                            dismiss()
                        }
                    }
                }
            })

        // 保存処理実行
        viewModel?.saveImmedeate()
    }

    companion object {
        /**
         * Transit情報ID
         */
        private val TRANSIT_TAG = createTag("transit")

        /**
         * 保存中ダイアログフラグメントを作成
         *
         * @param transit Transit情報
         * @return 保存中ダイアログフラグメント
         */
        fun newInstance(transit: Bundle? = null): SaveNoteDialogFragment {
            val fragment = SaveNoteDialogFragment()
            // Arguments are attached only for a non-null transit. For example, newInstance()
            // leaves arguments null, and onCreate then leaves transit null.
            if (transit != null) {
                val args = Bundle()
                args.putBundle(TRANSIT_TAG, transit)
                fragment.arguments = args
            }
            return fragment
        }
    }
}
