/*
 * Shows a horizontal progress dialog, which the user cannot dismiss, while
 * UploadAllNoteDialogViewModel uploads all note edits. Progress values from the view model drive
 * the bar. When a result arrives, it is handled on a later UI post: the dialog dismisses itself
 * and hands the result to an OnCompletedListener on the parent fragment or activity. The Cancel
 * button calls viewModel.reset(). That handler is attached in onStart, after super.onStart() has
 * shown the dialog and its button exists.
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
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.UploadAllNoteDialogViewModel
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

class UploadAllNoteDialogFragment : AppCompatDialogFragment() {
  companion object {
    fun newInstance(): UploadAllNoteDialogFragment {
      return UploadAllNoteDialogFragment()
    }
  }

  public interface OnCompletedListener {
    fun onUploadAllNoteCompleted(result: Result<Unit>)
  }

  private var isStarted = false
  private var viewModel: UploadAllNoteDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    return HorizontalProgressDialog(context).apply {
      setMessage(context.getString(R.string.uploading_note))
      @Suppress("MagicNumber")
      progressMax = 1000
      // The empty listener only creates the negative button. Its real action is attached to the
      // button view in onStart.
      setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ ->
        // Do nothing
      }
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    viewModel = ViewModelProviders.of(this).get(UploadAllNoteDialogViewModel::class.java)
    viewModel?.progress?.observe(this, Observer { progress: Progress? ->
      progress ?: return@Observer

      (dialog as? HorizontalProgressDialog)?.progress = progress.current
    })
    viewModel?.result?.observe(this, Observer { result: Result<Unit>? ->
      result ?: return@Observer

      LoiLog.d("Finish")

      postOnUi {
        // If the result is handled when the fragment is no longer started, both the dismiss and
        // the listener call are skipped.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
          dismiss()

          ((parentFragment as? OnCompletedListener) ?: (activity as? OnCompletedListener))?.onUploadAllNoteCompleted(result)
        }
      }
    })

    // The upload starts only after both observers are registered, so early progress and results
    // are seen.
    viewModel?.uploadAllNoteEdits()
  }

  override fun onStart() {
    super.onStart()

    // isStarted is true only between onStart and onStop.
    isStarted = true

    val dialog = dialog as? HorizontalProgressDialog
    val negativeButton = dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)
    negativeButton?.setOnClickListener {
      // The dialog stays open on Cancel. It closes only when the result observer handles a result.
      if (isResumed && ClickBacklash.accept()) {
        viewModel?.reset()
      }
    }
  }

  override fun onStop() {
    super.onStop()

    isStarted = false
  }
}
