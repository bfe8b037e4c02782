/*
 * A non-cancelable progress dialog runs a video import through its view model and reports the
 * outcome to the parent fragment or, failing that, to the activity. One of the newInstance
 * factories sets the arguments: a content Uri or a file path, plus an entrance id that is handed
 * back on success. onActivityCreated subscribes to the view model's result before it starts the
 * import. Each delivered result dismisses the dialog, unless the fragment is below STARTED or the
 * result's cancel token is canceled.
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
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.VideoImportDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class VideoImportDialogFragment : AppCompatDialogFragment() {

    interface OnCompletedListener {
        fun onVideoImportCompleted(clip: VideoClip, @IdRes entranceId: Int)
        fun onVideoImportFailed(e: Exception)
    }

    private var viewModel: VideoImportDialogViewModel? = null
    @IdRes
    internal var entranceId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = false

        // Without arguments, entranceId stays 0.
        arguments?.let { arguments ->
            entranceId = arguments.getInt(ENTRANCE_ID_TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.loading))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The provider is keyed to this fragment, so the import runs in a view model held apart
        // from the dialog view.
        viewModel = ViewModelProviders.of(this).get(VideoImportDialogViewModel::class.java)

        // With this fragment as the lifecycle owner, results arrive only while it is at least
        // STARTED, and a null result is ignored.
        viewModel?.result?.observe(this, Observer { result ->
            result ?: return@Observer

            // Posting defers handling to a later UI-thread turn, so the started and cancel checks
            // see the state at delivery rather than at observation.
            postOnUi {
                // A result arriving while stopped is dropped here; dismiss and the listener
                // callback run while started, paused or not.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@postOnUi
                }

                if (result.cancelToken.isCanceled) {
                    return@postOnUi
                }

                val exception = result.exception
                if (exception != null) {
                    // The dialog is dismissed before the listener hears of the failure. If neither
                    // the parent fragment nor the activity implements OnCompletedListener, the
                    // outcome is dropped without notice.
                    dismiss()

                    (parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener)
                        ?.onVideoImportFailed(exception)

                    return@postOnUi
                }

                val clip = result.value

                dismiss()

                (parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener)
                    ?.onVideoImportCompleted(clip, entranceId)
            }
        })

        val arguments = arguments
            ?: throw IllegalStateException("No arguments. It is unexpected.")

        // The content Uri is checked first, so the file path would be ignored if both keys were
        // present, and having neither key throws.
        when {
            arguments.containsKey(CONTENT_URI_TAG) -> {
                val contentUri = arguments.getParcelable<Uri>(CONTENT_URI_TAG)
                viewModel?.importVideoFrom(contentUri)
            }
            arguments.containsKey(FILE_PATH_TAG) -> {
                val file = File(arguments.getString(FILE_PATH_TAG))
                viewModel?.importVideoFrom(file)
            }
            else -> throw IllegalArgumentException("No arguments. It is unexpected.")
        }
    }

    companion object {
        private val CONTENT_URI_TAG = createTag(VideoImportDialogFragment, "content_uri")
        private val FILE_PATH_TAG = createTag(VideoImportDialogFragment, "file_path")
        private val ENTRANCE_ID_TAG = createTag(VideoImportDialogFragment, "entrance_id")

        /**
         * Each factory stores exactly one source key, and that key picks the import branch in
         * onActivityCreated.
         */
        fun newInstance(contentUri: Uri, @IdRes entranceId: Int): VideoImportDialogFragment {
            return VideoImportDialogFragment().also {
                it.arguments = Bundle().also { bundle ->
                    bundle.putParcelable(CONTENT_URI_TAG, contentUri)
                    bundle.putInt(ENTRANCE_ID_TAG, entranceId)
                }
            }
        }

        fun newInstance(file: File, @IdRes entranceId: Int): VideoImportDialogFragment {
            return VideoImportDialogFragment().also {
                it.arguments = Bundle().also { bundle ->
                    bundle.putString(FILE_PATH_TAG, file.absolutePath)
                    bundle.putInt(ENTRANCE_ID_TAG, entranceId)
                }
            }
        }
    }
}
