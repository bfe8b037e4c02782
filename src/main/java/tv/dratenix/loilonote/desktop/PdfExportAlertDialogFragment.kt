/*
 * A non-cancelable confirmation dialog shown before a PDF export. newInstance stores the clips, a
 * temporary file URI string and a page limit in the fragment arguments, so they survive when the
 * fragment is recreated. The page limit fills the message text. On confirm, the clips and URI go
 * to the parent fragment or, failing that, the activity, if either implements OnClickListener.
 */
package tv.dratenix.loilonote.desktop

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.app.Dialog
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.util.ClickBacklash

class PdfExportAlertDialogFragment : AppCompatDialogFragment() {
    interface OnClickListener {
        fun onPdfExportConfirmed(clips: PortableClips, _tmpPdfFileUriString: String)
    }

    companion object {
        private val CLIPS_TAG = createTag("clips")
        private val TMP_PDF_FILE_URL_TAG = createTag("tmp_pdf_file_uri")
        private val PAGE_LIMIT_TAG = createTag("page_limit")

        fun newInstance(clips: PortableClips, _tmpPdfFileUriString: String, pageLimit: Int): PdfExportAlertDialogFragment {
            val fragment = PdfExportAlertDialogFragment()
            val bundle = Bundle()

            bundle.putParcelable(CLIPS_TAG, clips)
            bundle.putString(TMP_PDF_FILE_URL_TAG, _tmpPdfFileUriString)
            bundle.putInt(PAGE_LIMIT_TAG, pageLimit)

            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not dismiss the dialog, so it closes only through
        // its two buttons.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The value is null when arguments are missing, and it is then passed as the format
        // argument.
        val pageLimitText = arguments?.getInt(PAGE_LIMIT_TAG)
        val builder = AlertDialog.Builder(requireContext(), theme)

        builder.setTitle(context?.getString(R.string.caution_to_export_pdf_title))
        builder.setMessage(context?.getString(R.string.caution_to_export_pdf_message, pageLimitText))
        builder.setNegativeButton(R.string.cancel) { _, _ -> }
        builder.setPositiveButton(R.string.export) { _, _ ->
            if (!isResumed || !ClickBacklash.accept()) {
                return@setPositiveButton
            }

            val clips = arguments?.getParcelable<PortableClips>(CLIPS_TAG)
            val tmpPdfFileUri = arguments?.getString(TMP_PDF_FILE_URL_TAG)

            // Missing arguments make the tap a silent no-op.
            if (null == clips || null == tmpPdfFileUri) {
                return@setPositiveButton
            }

            // A parent fragment takes priority over the activity. If neither implements the
            // interface, nothing is notified.
            val onClickListener =
                (parentFragment as? OnClickListener) ?:
                (activity as? OnClickListener)

            onClickListener?.onPdfExportConfirmed(clips, tmpPdfFileUri)
        }

        return builder.create()
    }
}
