/*
 * Shows a non-cancelable progress dialog while QuickSendBackDialogViewModel runs a quick send-back
 * of the author and document clips passed to newInstance. The fragment arguments carry both values
 * into onActivityCreated, which attaches observers for progress and result and then calls
 * quickSendBack. Progress updates move the bar. A non-null result dismisses the dialog and, unless
 * its cancel token was canceled, reports success or failure to an InteractionListener. The Cancel
 * button only calls reset on the view model, so the dialog itself closes when a result arrives.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.app.ProgressDialog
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
import tv.dratenix.loilonote.view_models.QuickSendBackDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class QuickSendBackDialogFragment: AppCompatDialogFragment() {
    companion object {
        private val TAG_AUTHOR = createTag("author")
        private val TAG_DOCUMENT_CLIPS = createTag("clips")

        /**
         * Stores both values in the arguments bundle so they come back with the fragment after it
         * is recreated.
         */
        fun newInstance(
            author: UserTag,
            documentClips: DocumentClips
        ): QuickSendBackDialogFragment {
            return QuickSendBackDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(TAG_AUTHOR, author)
                    putParcelable(TAG_DOCUMENT_CLIPS, documentClips)
                }
            }
        }
    }

    /**
     * Implemented by the parent fragment or, failing that, the host activity; if neither
     * implements it, outcomes are dropped silently.
     */
    interface InteractionListener {
        fun onQuickSendBackSucceeded()
        fun onQuickSendBackFailed(e: Exception)
    }

    private var viewModel: QuickSendBackDialogViewModel? = null
    private var isStarted = false

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches cannot dismiss the dialog, leaving the Cancel button
        // and the result observer as the only ways out.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = this.requireContext()
        val dialog = HorizontalProgressDialog(context)
        dialog.setMessage(context.getString(R.string.sending_back))
        // Scale for progress.current; for example, a value of 250 fills a quarter of the bar.
        dialog.progressMax = 1000

        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(R.string.cancel),
            DialogInterface.OnClickListener { _, _ ->
                viewModel?.reset()
            }
        )

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both observers are registered before quickSendBack is called. quickSendBack runs on
        // every onActivityCreated, and a missing argument is passed on as null.
        viewModel = ViewModelProviders.of(this).get(QuickSendBackDialogViewModel::class.java).also {
            it.progress.observe(this, Observer { progress ->
                if (progress == null) {
                    return@Observer
                }

                (dialog as? ProgressDialog)?.progress = progress.current
            })

            it.result.observe(this, Observer { result ->
                if (result == null) {
                    return@Observer
                }

                // Posted so that dismiss runs outside the observer callback; if the fragment is gone
                // or its state is saved by then, the result is dropped and no listener is called.
                postOnUi {
                    if (!this.isAdded || this.isStateSaved) {
                        return@postOnUi
                    }

                    this.dismiss()

                    // A canceled run still closes the dialog above but notifies no listener;
                    // otherwise the result's exception decides between failure and success.
                    val error = if (result.cancelToken.isCanceled) {
                        return@postOnUi
                    } else result.exception

                    if (error != null) {
                        val listener = (this.parentFragment as? InteractionListener) ?:
                            (this.activity as? InteractionListener)
                        listener?.onQuickSendBackFailed(error)
                        return@postOnUi
                    }

                    val listener = (this.parentFragment as? InteractionListener) ?:
                        (this.activity as? InteractionListener)
                    listener?.onQuickSendBackSucceeded()
                }
            })

            val author = arguments?.getParcelable<UserTag>(TAG_AUTHOR)
            val documentClips = arguments?.getParcelable<DocumentClips>(TAG_DOCUMENT_CLIPS)
            it.quickSendBack(author, documentClips)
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
