/*
 * Shows a non-cancelable spinner dialog while the screen is locked or unlocked, with the direction
 * fixed by the boolean given to newInstance. isLocked reads that argument twice: to pick the
 * dialog message, and to choose lockScreen or unlockScreen in onActivityCreated after the result
 * observer is attached. When the result arrives, an error is posted on the app bus as an
 * ExceptionEvent. Success calls the matching OnScreenLockListener method on the parent fragment,
 * or else the activity.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.ScreenLockDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

/**
 * 画面ロック中ダイアログフラグメント
 */
class ScreenLockDialogFragment : AppCompatDialogFragment() {
    /**
     * 画面ロック処理完了リスナインターフェース<br/>
     * このフラグメントの親フラグメント又は親アクティビティがこのインターフェースを実装している場合、
     * このフラグメントは画面ロック処理が完了すると親フラグメント/親アクティビティのメソッドをコールする<br/>
     * 但し、親フラグメント/親アクティビティは画面ロック処理完了リスナインターフェースの為にインターフェース実装しなければならないものではなく、
     * インターフェースを実装したくなければコンテナアクティビティが実装すれば良い
     */
    interface OnScreenLockListener {
        /**
         * Called after a successful lock, which happens when newInstance was given true.
         */
        fun onScreenLockSucceeded()
        /**
         * Called after a successful unlock, which happens when newInstance was given false.
         */
        fun onScreenUnlockSucceeded()
    }

    /**
     * Stays null until onActivityCreated and is scoped to this fragment by ViewModelProviders.
     */
    private var viewModel: ScreenLockDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside touches cannot close the dialog, so it is closed only by the
        // dismiss() in the result observer.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = SpinnerProgressDialog(context)
        if (isLocked) {
            dialog.setMessage(context.getString(R.string.lock_screen))
        } else {
            dialog.setMessage(context.getString(R.string.unlock_screen))
        }
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModel取得
        viewModel = ViewModelProviders.of(this).get(ScreenLockDialogViewModel::class.java)

        // 結果リスナ設定
        viewModel?.result?.observe(
            this,
            Observer<Result<Unit>> { it ->
                it ?: return@Observer
                postOnUi {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        // Dismissed before the result is examined, so error, cancel and success
                        // all close the dialog, but only while started.
                        dismiss()
                        // A canceled result closes the dialog with no error event and no listener
                        // call.
                        if (!it.cancelToken.isCanceled) {
                            val exception = it.exception
                            if (exception != null) {
                                // Nothing is posted if the app cannot be reached at this point.
                                getDrateNixApp()?.busPost(ExceptionEvent(exception))
                            } else {
                                // isLocked is read again from the arguments, which are kept when
                                // the fragment is recreated, so the success reported matches the
                                // action started.
                                if (isLocked) {
                                    ((parentFragment as? OnScreenLockListener)
                                    ?: (activity as? OnScreenLockListener))?.onScreenLockSucceeded()
                                } else {
                                    ((parentFragment as? OnScreenLockListener)
                                    ?: (activity as? OnScreenLockListener))?.onScreenUnlockSucceeded()
                                }
                            }
                        }
                    }
                }
            })

        if (isLocked) {
            viewModel?.lockScreen()
        } else {
            viewModel?.unlockScreen()
        }
    }

    /**
     * Falls back to false, meaning unlock, when arguments are null; a missing key also reads as
     * false through getBoolean.
     */
    private val isLocked: Boolean
        get() = arguments?.getBoolean(CHECKED_TAG) ?: false

    companion object {

        private const val CHECKED_TAG = "checked"

        fun newInstance(checked: Boolean): ScreenLockDialogFragment {
            val fragment = ScreenLockDialogFragment()
            val args = Bundle()
            args.putBoolean(CHECKED_TAG, checked)
            fragment.arguments = args
            return fragment
        }
    }
}
