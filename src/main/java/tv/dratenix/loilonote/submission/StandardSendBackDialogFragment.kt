/*
 * Runs a standard send-back behind a non-cancelable progress dialog driven by
 * StandardSendBackDialogViewModel. newInstance packs the author and document clips into the
 * arguments. onActivityCreated registers observers for progress and result and then calls
 * standardSendBack with those values. Each non-null result dismisses the dialog on the UI queue
 * and, unless its cancel token is canceled, calls onStandardSendBackFailed with the exception or
 * onStandardSendBackSucceeded. The Cancel button only asks the view model to reset; the dialog
 * closes once a result is delivered.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.StandardSendBackDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class StandardSendBackDialogFragment: AppCompatDialogFragment() {
    companion object {
        private val TAG_AUTHOR = createTag("author")
        private val TAG_DOCUMENT_CLIPS = createTag("clips")

        fun newInstance(
            author: UserTag,
            documentClips: DocumentClips
        ): StandardSendBackDialogFragment {
            return StandardSendBackDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(TAG_AUTHOR, author)
                    putParcelable(TAG_DOCUMENT_CLIPS, documentClips)
                }
            }
        }
    }

    /**
     * Looked up on the parent fragment first, then the activity; if neither implements it, the
     * outcome reaches no one.
     */
    interface InteractionListener {
        fun onStandardSendBackSucceeded()
        fun onStandardSendBackFailed(e: Exception)
    }

    private var viewModel: StandardSendBackDialogViewModel? = null
    private var isStarted = false

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the Cancel button and an arriving result can end the dialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = this.requireContext()
        val dialog = HorizontalProgressDialog(context)
        dialog.setMessage(context.getString(R.string.sending_back))
        // progress.current is read against this maximum, so a value of 500 shows the bar half
        // full.
        dialog.progressMax = 1000

        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(R.string.cancel),
            DialogInterface.OnClickListener { _, _ ->
                if (!this.isResumed || !ClickBacklash.accept()) {
                    return@OnClickListener
                }

                viewModel?.reset()
            }
        )

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model comes from this fragment's ViewModelProviders scope. standardSendBack is
        // called each time onActivityCreated runs, with null for any missing argument.
        viewModel = ViewModelProviders.of(this).get(StandardSendBackDialogViewModel::class.java).also {
            it.progress.observe(this, Observer { progress ->
                if (progress == null) {
                    return@Observer
                }

                (dialog as? HorizontalProgressDialog)?.progress = progress.current
            })

            it.result.observe(this, Observer { result ->
                if (result == null) {
                    return@Observer
                }

                // Deferred to the UI queue; a result that arrives after the fragment is gone or
                // its state is saved is discarded.
                postOnUi {
                    if (!this.isAdded || this.isStateSaved) {
                        return@postOnUi
                    }

                    // Dismissed before the cancel check, so the dialog closes for canceled, failed
                    // and successful results alike.
                    this.dismiss()

                    val error = if (result.cancelToken.isCanceled) {
                        return@postOnUi
                    } else result.exception

                    if (error != null) {
                        val listener = (this.parentFragment as? InteractionListener) ?:
                            (this.activity as? InteractionListener)
                        listener?.onStandardSendBackFailed(error)
                        return@postOnUi
                    }

                    val listener = (this.parentFragment as? InteractionListener) ?:
                        (this.activity as? InteractionListener)
                    listener?.onStandardSendBackSucceeded()
                }
            })

            val author = arguments?.getParcelable<UserTag>(TAG_AUTHOR)
            val documentClips = arguments?.getParcelable<DocumentClips>(TAG_DOCUMENT_CLIPS)
            it.standardSendBack(author, documentClips)
        }
    }

    override fun onStart() {
        super.onStart()

        isStarted = true
    }

    override fun onStop() {
        super.onStop()

        isStarted = false
    }
}
