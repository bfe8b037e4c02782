/*
 * Shows a loading spinner that cannot be cancelled while a view model simplifies a list of
 * document clips, then hands the processed clips back. The clips travel in the fragment arguments,
 * wrapped in a Parcelable PortableClips. onActivityCreated registers the result observer before
 * calling simplifyDocumentClips. A result is then acted on in a later UI turn: cancelled results
 * are dropped, errors close the dialog and go to the app bus, and success closes it and notifies a
 * listener.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import java.util.ArrayList
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.PrepareImportDocumentClipDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class PrepareImportDocumentClipDialogFragment : AppCompatDialogFragment() {
  /**
   * Callback for a parent fragment or the hosting activity; when neither implements it, the
   * processed clips are not delivered.
   */
  interface OnCompletedListener {
    fun onPrepareImportDocumentClipCompleted(clips: ArrayList<Clip>)
  }

  companion object {
    private val CLIPS_TAG = createTag("clips")

    fun newInstance(clips: ArrayList<Clip>): PrepareImportDocumentClipDialogFragment {
      return PrepareImportDocumentClipDialogFragment().apply {
        // The Bundle is given Clip's class loader so the clips inside PortableClips can be
        // unparcelled when the arguments are restored.
        arguments = Bundle(Clip::class.java.classLoader).apply {
          putParcelable(CLIPS_TAG, PortableClips(clips))
        }
      }
    }
  }

  private var viewModel : PrepareImportDocumentClipDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps the dialog from being closed by the user, so only the result handler dismisses it.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    return SpinnerProgressDialog(context).apply {
      setMessage(context.getString(R.string.loading))
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The view model is scoped to this fragment, so it survives recreation, and the re-registered
    // observer gets the result LiveData's current value.
    viewModel = ViewModelProviders.of(this).get(PrepareImportDocumentClipDialogViewModel::class.java).apply {
      result?.observe(this@PrepareImportDocumentClipDialogFragment, Observer { result ->
        if (result == null) return@Observer

        postOnUi {
          // This runs on a later UI-thread turn. If the fragment is gone or its state is saved by
          // then, the result is dropped.
          if (!isAdded || isStateSaved) {
            return@postOnUi
          }

          // A cancelled operation ends silently, leaving the dialog shown.
          if (result.cancelToken.isCanceled) {
            return@postOnUi
          }

          val e = result.exception
          if (e != null) {
            dismiss()

            // The app is looked up through the context, so if the context is null here the error
            // is not posted.
            context?.getDrateNixApp()?.busPost(ExceptionEvent(e))
            return@postOnUi
          }

          val value = result.value

          dismiss()

          // The parent fragment takes precedence over the hosting activity
          val listener = this@PrepareImportDocumentClipDialogFragment.parentFragment as? OnCompletedListener
              ?: activity as? OnCompletedListener
          listener?.onPrepareImportDocumentClipCompleted(value)
        }
      })
    }

    // Without arguments this yields null, and the null is handed to simplifyDocumentClips
    // unchanged.
    val clips = arguments?.getParcelable<PortableClips>(CLIPS_TAG)
    viewModel?.simplifyDocumentClips(clips)
  }
}
