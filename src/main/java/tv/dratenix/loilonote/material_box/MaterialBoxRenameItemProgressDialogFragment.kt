/*
 * Shows a spinner that can't be cancelled while a rename runs in a view model chosen by the
 * subclass, then routes the outcome. In onActivityCreated the fragment observes the view model's
 * result and then calls renameItem with the stored name and token, so saveArguments must have
 * filled the arguments first. When a result arrives, the dialog dismisses itself and ignores
 * cancelled runs. Failures are posted as an ExceptionEvent on the app bus, and a success is passed
 * to the parent fragment, or else the activity, through OnRenameItemListener.
 */
package tv.dratenix.loilonote.material_box

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.MaterialBoxRenameItemProgressDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

abstract class MaterialBoxRenameItemProgressDialogFragment : AppCompatDialogFragment() {
  companion object {
    protected val NEW_NAME_TAG = "new_name"
    protected val TOKEN_TAG = "token"

    fun saveArguments(newName: String, token: String, instance: MaterialBoxRenameItemProgressDialogFragment) {
      val arguments = Bundle()
      arguments.putString(NEW_NAME_TAG, newName)
      arguments.putString(TOKEN_TAG, token)
      instance.arguments = arguments
    }
  }

  protected var viewModel: MaterialBoxRenameItemProgressDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Back presses and outside taps can't close the dialog, so it stays until a result dismisses
    // it.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    return SpinnerProgressDialog(context).apply {
      setMessage(context.getString(R.string.processing))
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    viewModel = getMaterialBoxRenameItemProgressDialogViewModel().apply {
      result?.observe(this@MaterialBoxRenameItemProgressDialogFragment, Observer<Result<Unit>> { result ->
        result ?: return@Observer

        // The handling runs in a later UI-thread pass rather than inside the observer callback.
        postOnUi {
          // A result posted while not started is dropped.
          if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
          dismiss()

          val cancelToken = result.cancelToken
          // A cancelled run closes the dialog but reports nothing.
          if (cancelToken.isCanceled) {
            return@postOnUi
          }

          val exception = result.exception
          if (exception != null) {
            getDrateNixApp()?.busPost(ExceptionEvent(exception))
          } else {
            val value = result.value
            // If the new-name argument is missing, the success is not reported.
            arguments?.getString(MaterialBoxRenameItemProgressDialogFragment.NEW_NAME_TAG)?.also { newName ->
              (parentFragment as? OnRenameItemListener
                ?: activity as? OnRenameItemListener
              )?.onRenameItemSucceeded(newName)
            }
          }
        }
      })
    }

    // Null arguments are passed to the view model unchanged.
    viewModel?.renameItem(
      arguments?.getString(NEW_NAME_TAG),
      arguments?.getString(TOKEN_TAG)
    );
  }

  protected abstract fun getMaterialBoxRenameItemProgressDialogViewModel(): MaterialBoxRenameItemProgressDialogViewModel

  interface OnRenameItemListener {
    fun onRenameItemSucceeded(newName: String)
  }
}
