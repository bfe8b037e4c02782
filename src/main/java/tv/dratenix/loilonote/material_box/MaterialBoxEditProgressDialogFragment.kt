package tv.dratenix.loilonote.material_box

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.MaterialBoxEditProgressDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

/**
 * Abstract class for a material box edit progress dialog fragment
 */
abstract class MaterialBoxEditProgressDialogFragment : AppCompatDialogFragment() {
    protected var viewModel: MaterialBoxEditProgressDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Not cancelable, so the dialog stays up until the result observer dismisses it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        return SpinnerProgressDialog(context).also {
            it.setMessage(context.getString(R.string.processing))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.viewModel = getMaterialBoxEditProgressDialogViewModel()
        // A null result means no result yet and is ignored.
        viewModel?.result?.observe(this, Observer { result ->
            result ?: return@Observer
            // Posted to the UI thread and checked against the started state, so dismiss is only
            // called while the fragment is started. A result arriving when it is not started is
            // dropped by this callback.
            postOnUi {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    dismiss()
                    result.let {
                        // A canceled task calls neither onSucceeded nor onFailed. The dialog is
                        // still dismissed.
                        if (!it.cancelToken.isCanceled) {
                            it.exception?.let {
                                onFailed()
                                // onFailed runs first, then the exception is posted to the app
                                // bus. If drateNixApp is null, the post is skipped.
                                drateNixApp?.busPost(ExceptionEvent(it))
                            } ?: run {
                                onSucceeded()
                            }
                        }
                    }
                }
            }
        })
        // Runs after the observer is registered, so a result set by the promise is delivered to
        // it.
        runPromise()
    }

    /**
     * Get the material box edit progress ViewModel
     */
    protected abstract fun getMaterialBoxEditProgressDialogViewModel(): MaterialBoxEditProgressDialogViewModel?

    /**
     * This is called when the task is successfully processed
     */
    abstract fun onSucceeded()

    /**
     * This is called when the task is failed
     */
    abstract fun onFailed()

    /**
     * Run the promise
     */
    abstract fun runPromise()
}
