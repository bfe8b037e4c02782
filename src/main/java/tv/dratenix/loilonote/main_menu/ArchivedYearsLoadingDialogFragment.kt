/*
 * Shows a non-cancelable spinner dialog while ArchivedYearsLoadingDialogViewModel loads archived
 * courses, then reports the outcome. onActivityCreated gets the fragment-scoped view model,
 * observes its result LiveData and starts the load. Each non-null result dismisses the dialog.
 * Unless the result's cancel token is canceled, an exception is posted to the app bus as an
 * ExceptionEvent, and a value is handed to a ResultListener. The Cancel button and onCancel both
 * call reset() on the view model.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.ArchivedYearsLoadingDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class ArchivedYearsLoadingDialogFragment : AppCompatDialogFragment() {
  /**
   * Implemented by the parent fragment or the host activity to receive the loaded list; the parent
   * fragment is checked first.
   */
  interface ResultListener {
    fun onArchivedYearsLoadSucceeded(archivedCourses: ArrayList<ArchivedCourses>)
  }

  /**
   * Stays null until onActivityCreated, so a Cancel click before then does nothing.
   */
  private var viewModel: ArchivedYearsLoadingDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Disables the default behavior when the system back button or a touch is done outside the dialog.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    return SpinnerProgressDialog(context).apply {
      setMessage(context.getString(R.string.loading))

      setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), { _, _ ->
        viewModel?.reset()
      })
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The view model is scoped to this fragment, so it and its result outlive a configuration
    // change; the observer is bound to this fragment's lifecycle.
    viewModel = ViewModelProviders.of(this).get(ArchivedYearsLoadingDialogViewModel::class.java).apply viewModel@ {
      result?.observe(this@ArchivedYearsLoadingDialogFragment, Observer result@ { result ->
        if (result == null) {
          return@result
        }

        // Deferred so dismiss() runs outside the LiveData dispatch, and skipped when not started
        // to avoid a fragment transaction after state is saved.
        postOnUi {
          if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return@postOnUi
          }

          dismiss()

          val cancelToken = result.cancelToken
          // The dialog is already dismissed at this point, so a canceled load ends with no error
          // event and no listener call.
          if (cancelToken.isCanceled) {
            return@postOnUi
          }

          val exception = result.exception
          if (exception != null) {
            getDrateNixApp()?.busPost(ExceptionEvent(exception))
          } else {
            @Suppress("UNCHECKED_CAST")
            val value = result.value as ArrayList<ArchivedCourses>

            // If neither the parent fragment nor the activity implements ResultListener, the list
            // is dropped.
            val resultListener = (parentFragment as? ResultListener) ?: (activity as? ResultListener)
            resultListener?.onArchivedYearsLoadSucceeded(value)
          }
        }
      })

      loadArchivedCourses()
    }
  }

  override fun onCancel(dialog: DialogInterface?) {
    super.onCancel(dialog)

    // Reset only while resumed.
    if (isResumed) {
      viewModel?.reset()
    }
  }
}
