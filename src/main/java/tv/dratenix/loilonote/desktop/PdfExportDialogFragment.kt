/*
 * Shows a non-cancelable horizontal progress dialog while a fragment-scoped view model exports
 * clips to a PDF file, then reports the outcome to a listener. newInstance packs the clips and the
 * temporary file URI string into arguments. onActivityCreated subscribes to the view model's
 * progress and result LiveData and then starts the export. Each non-null result dismisses the
 * dialog and calls the failed, completed or canceled callback.
 */
package tv.dratenix.loilonote.desktop

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import java.io.File
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.view_models.PdfExportDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class PdfExportDialogFragment : AppCompatDialogFragment() {
    /**
     * The parent fragment is checked before the host activity; if neither implements this, the
     * dialog is still dismissed but no callback runs.
     */
    interface OnCompletedListener {
        fun onPdfExportCanceled()
        fun onPdfExportCompleted(file: File)
        fun onPdfExportFailed(e: Exception)
    }

    private var viewModel: PdfExportDialogViewModel? = null

    private var isStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches cannot close the dialog while the export runs.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val dialog = HorizontalProgressDialog(context)
        dialog.setMessage(context.getString(R.string.exporting_pdf))
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), {
            _,_ -> viewModel?.reset()
        })
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so a fragment recreated after a configuration change gets the
        // same view model, and its LiveData hands the latest progress and result to the new
        // observers.
        val viewModel = ViewModelProviders.of(this).get(PdfExportDialogViewModel::class.java)
        this.viewModel = viewModel
        viewModel.progress?.observe(this, Observer {
            progress ->
            if (progress == null) {
                return@Observer
            }

            val dialog = dialog as? HorizontalProgressDialog ?: return@Observer
            // Both raw values go through toInt because the dialog's progress fields are integers.
            dialog.progressMax = progress.rawMax.toInt()
            dialog.progress = progress.rawCurrent.toInt()
        })

        viewModel.result?.observe(this, Observer {
            result ->
            if (result == null) {
                return@Observer
            }

            // Deferred to the next UI turn so dismiss() runs outside the LiveData dispatch; if the
            // fragment is stopped by then, the result is dropped and no listener is told.
            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@postOnUi
                }

                // A result whose token is canceled counts as a cancellation, whatever its
                // exception or value hold.
                if (!result.cancelToken.isCanceled) {
                    val exception = result.exception
                    val file = result.value
                    if (exception != null) {
                        dismiss()

                        val listener = parentFragment as? OnCompletedListener
                            ?: activity as? OnCompletedListener
                            ?: return@postOnUi
                        listener.onPdfExportFailed(exception)
                        return@postOnUi
                    }
                    else {
                        dismiss()

                        val listener = parentFragment as? OnCompletedListener
                            ?: activity as? OnCompletedListener
                            ?: return@postOnUi
                        listener.onPdfExportCompleted(file)
                        return@postOnUi
                    }
                }

                // Canceled.
                dismiss()

                val listener = parentFragment as? OnCompletedListener
                    ?: activity as? OnCompletedListener
                    ?: return@postOnUi
                listener.onPdfExportCanceled()
            }
        })

        val clips = arguments?.getParcelable<PortableClips>(CLIPS_TAG)
        val tmpPdfFileUriString = arguments?.getString(TMP_PDF_FILE_URL_TAG)
        // Missing arguments pass null clips and a null string through. This runs on each
        // onActivityCreated, so a recreated fragment calls exportPdf again.
        viewModel.exportPdf(clips, tmpPdfFileUriString)
    }

    override fun onStart() {
        super.onStart()

        isStarted = true

        val dialog = dialog as? HorizontalProgressDialog ?: return
        // The click handling is set again each time the dialog starts, and a click calls reset on
        // the view model. If getButton returns null, nothing is set.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
            viewModel?.reset()
        }
    }

    override fun onStop() {
        super.onStop()

        isStarted = false
    }

    companion object {
        private val CLIPS_TAG = createTag("clips")
        private val TMP_PDF_FILE_URL_TAG = createTag("tmp_pdf_file_uri")

        fun newInstance(clips: PortableClips, _tmpPdfFileUriString: String): PdfExportDialogFragment {
            val f = PdfExportDialogFragment()

            val args = Bundle()
            args.putParcelable(CLIPS_TAG, clips)
            args.putString(TMP_PDF_FILE_URL_TAG, _tmpPdfFileUriString)
            f.arguments = args

            return f
        }
    }
}
