/*
 * Shows a spinner dialog while a view model imports a picture from either a content URI or a file
 * path, then reports the result to a listener. Each newInstance stores one source key plus an
 * entrance id in the arguments. onActivityCreated starts an import from whichever source key is
 * present and observes the view model's result. Each result is posted to the UI thread and dropped
 * if the fragment is below STARTED or its token is canceled. Otherwise the dialog is dismissed and
 * the outcome goes to the parent fragment or, failing that, the activity, if it implements
 * OnCompletedListener.
 */
package tv.dratenix.loilonote.desktop

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.net.Uri
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v7.app.AppCompatDialogFragment
import java.io.File
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.clip.PictureClip
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.PictureImportDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class PictureImportDialogFragment : AppCompatDialogFragment() {

    companion object {
        private val CONTENT_URI_TAG = createTag("content_uri")
        private val FILE_PATH_TAG = createTag("file_path")
        private val ENTRANCE_ID_TAG = createTag("entrance_id")

        /**
         * Only the URI key is set, so onActivityCreated takes the URI branch.
         */
        fun newInstance(contentUri: Uri, @IdRes entranceId: Int): PictureImportDialogFragment {
            return PictureImportDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(CONTENT_URI_TAG, contentUri)
                    putInt(ENTRANCE_ID_TAG, entranceId)
                }
            }
        }

        /**
         * The path goes in as a string because a File cannot be put in a Bundle; onActivityCreated
         * rebuilds the File from it.
         */
        fun newInstance(file: File, @IdRes entranceId: Int): PictureImportDialogFragment {
            return PictureImportDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(FILE_PATH_TAG, file.absolutePath)
                    putInt(ENTRANCE_ID_TAG, entranceId)
                }
            }
        }
    }

    /**
     * entranceId is the same id given to newInstance, handed back on success so the receiver can
     * tell which entry point asked for the import; failures carry no id.
     */
    interface OnCompletedListener {
        fun onPictureImportCompleted(clip: PictureClip, @IdRes entranceId: Int)
        fun onPictureImportFailed(e: Exception)
    }

    private var viewModel: PictureImportDialogViewModel? = null

    /**
     * Stays 0 if the arguments are missing.
     */
    private var entranceId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close the spinner; only a delivered result
        // dismisses it.
        isCancelable = false

        entranceId = arguments?.getInt(ENTRANCE_ID_TAG) ?: 0
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.loading))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PictureImportDialogViewModel::class.java)

        viewModel?.result?.observe(this@PictureImportDialogFragment, Observer {
            // Null values carry no outcome and are ignored.
            it ?: return@Observer

            // Posted rather than handled inline so dismiss() runs outside the observer dispatch;
            // the result is dropped if the fragment is stopped by then.
            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                if (it.cancelToken.isCanceled) return@postOnUi

                if (it.exception != null) {
                    dismissAndDispatchFailureResult(it.exception!!)
                } else {
                    dismissAndDispatchSuccessResult(it.value)
                }
            }
        })

        // A fragment created without either newInstance has no arguments and fails here.
        val arg = arguments ?: throw IllegalStateException("No arguments. It is unexpected.")
        // The URI key is checked first, but newInstance never sets both keys.
        if (arg.containsKey(CONTENT_URI_TAG)) {
            val uri = arg.getParcelable<Uri>(CONTENT_URI_TAG)
            viewModel?.importPictureFrom(uri)
        } else if (arg.containsKey(FILE_PATH_TAG)) {
            val file = File(arg.getString(FILE_PATH_TAG))
            viewModel?.importPictureFrom(file)
        } else {
            throw IllegalStateException("No arguments. It is unexpected.")
        }
    }

    private fun dismissAndDispatchSuccessResult(result: PictureClip) {
        dismiss()

        // The parent fragment wins over the activity; if neither implements the interface, the
        // dialog still closes and the result is discarded.
        val listener = parentFragment as? OnCompletedListener ?: (activity as? OnCompletedListener)
        listener?.onPictureImportCompleted(result, entranceId)
    }

    private fun dismissAndDispatchFailureResult(exception: Exception) {
        dismiss()

        val listener = parentFragment as? OnCompletedListener ?: (activity as? OnCompletedListener)
        listener?.onPictureImportFailed(exception)
    }
}
