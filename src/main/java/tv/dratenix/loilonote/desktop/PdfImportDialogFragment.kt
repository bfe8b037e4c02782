/*
 * Shows a non-cancelable horizontal progress dialog, counted in pages, while a fragment-scoped
 * view model imports a PDF from a URI into clips. newInstance stores the URI in the arguments.
 * onActivityCreated observes the view model's progress and result LiveData and then starts the
 * import. Success dismisses the dialog and passes the clips to the parent fragment or host
 * activity. Failure dismisses it and posts the exception on the app's event bus instead of calling
 * a listener.
 */
package tv.dratenix.loilonote.desktop

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.view_models.PdfImportDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class PdfImportDialogFragment : AppCompatDialogFragment() {
    interface OnPdfImportCompletedListener {
        fun onPdfImportCompleted(clips: List<Clip>)
    }

    private var viewModel: PdfImportDialogViewModel? = null

    private var isStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val dialog = HorizontalProgressDialog(context)
        dialog.setMessage(context.getString(R.string.loading))
        // The counter is formatted from two integers, so 3 and 12 read "3/12 page".
        dialog.progressNumberFormat = "%1d/%2d page"
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), {
            _,_ ->
        })
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so a recreated fragment observes the same view model and
        // receives its latest LiveData values.
        val viewModel = ViewModelProviders.of(this).get(PdfImportDialogViewModel::class.java).also {
            this.viewModel = it
        }
        viewModel.progress?.observe(this, Observer {
            progress ->
            if (progress == null) {
                return@Observer
            }

            val dialog = dialog as? HorizontalProgressDialog ?: return@Observer
            // Raw values are narrowed with toInt for the dialog's integer progress fields.
            dialog.progressMax = progress.rawMax.toInt()
            dialog.progress = progress.rawCurrent.toInt()
        })

        viewModel.result?.observe(this, Observer {
            result ->
            if (result == null) {
                return@Observer
            }

            // Deferred to the next UI turn; a result that arrives while the fragment is stopped
            // is ignored.
            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@postOnUi
                }

                // A result with a canceled token skips both branches below.
                if (!result.cancelToken.isCanceled) {
                    val exception = result.exception
                    val clips = result.value
                    if (exception != null) {
                        dismiss()

                        // Errors reach no listener: they go out as an ExceptionEvent on the app
                        // bus, and nothing is posted if getDrateNixApp returns null.
                        val drateNixApp = getDrateNixApp()
                        drateNixApp?.busPost(ExceptionEvent(exception))
                        return@postOnUi
                    } else {
                        dismiss()

                        // The parent fragment is preferred over the activity; if neither
                        // implements the interface, the clips are not delivered.
                        val listener = parentFragment as? OnPdfImportCompletedListener
                            ?: activity as? OnPdfImportCompletedListener
                            ?: return@postOnUi
                        listener.onPdfImportCompleted(clips)
                        return@postOnUi
                    }
                }

                // Canceled.
            }
        })

        val pdfFileUri = arguments?.getParcelable<Uri>(URI_TAG)
        // pdfFileUri is null when the arguments lack the key and is passed on unchanged. The
        // import is requested on every onActivityCreated, recreation included.
        viewModel.importPdfFrom(pdfFileUri)
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
    }

    companion object {
        private val URI_TAG = createTag("uri")

        fun newInstance(uri: Uri): PdfImportDialogFragment {
            val f = PdfImportDialogFragment()

            val args = Bundle()
            args.putParcelable(URI_TAG, uri)
            f.arguments = args

            return f
        }
    }
}
