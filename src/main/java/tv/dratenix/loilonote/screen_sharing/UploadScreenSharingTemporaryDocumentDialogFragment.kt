/*
 * Shows a non-cancelable progress dialog while a view model uploads clips for a course, then
 * reports the resulting document id to a listener. The course id and clips travel through the
 * fragment arguments built by newInstance. onActivityCreated gets the view model, observes its
 * progress and result LiveData, and starts the upload. The negative button's real click handler is
 * attached in onStart and resets the view model. Outcomes are handled only while the fragment is
 * at least started.
 */
package tv.dratenix.loilonote.screen_sharing

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.UploadScreenSharingTemporaryDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class UploadScreenSharingTemporaryDocumentDialogFragment
: DialogFragment()
{
    interface InteractionListener
    {
        fun onUploadScreenSharingTemporaryDocumentSucceeded(
            documentId: Long
        )
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close the dialog, so only a result or the
        // negative button's reset path can end it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val context = requireContext()
        return HorizontalProgressDialog(context).apply {
            // Progress values from the view model's progress LiveData are drawn against this
            // maximum of 1000.
            progressMax = 1000
            setMessage(context.getString(R.string.processing))
            // The empty handler only makes the button exist; onStart replaces its click listener
            // on the button view.
            setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.cancel)
            ) { _, _ -> }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so the same view model instance is returned after a
        // configuration change.
        this.viewModel = ViewModelProviders.of(this)
                .get(UploadScreenSharingTemporaryDialogViewModel::class.java)

        viewModel?.progress?.observe(this) { progress ->
            progress?.let {
                (this.dialog as? HorizontalProgressDialog)?.progress = it.current
            }
        }

        viewModel?.result?.observe(this) { result ->
            if (result == null) return@observe
            // Deferred to the UI queue so dismiss() runs outside the LiveData dispatch; if the
            // fragment is stopped by then, the result is left unhandled.
            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                // Dismiss also when canceled or when nobody received the outcome
                val handled = if (!result.cancelToken.isCanceled) {
                    val error = result.exception
                    if (error != null) {
                        dismiss()
                        getDrateNixApp(this)?.busPost(ExceptionEvent(error))
                    } else {
                        val documentId: Long = result.value
                        dismiss()
                        // Looks at the parent fragment first, then the activity; if neither
                        // implements the interface, the document id is dropped after dismissing.
                        val listener = parentFragment as? InteractionListener ?:
                        activity as? InteractionListener
                        listener?.onUploadScreenSharingTemporaryDocumentSucceeded(
                                documentId = documentId
                        )
                    }
                } else {
                    null
                }
                if (handled == null) {
                    dismiss()
                }
            }
        }

        // If the arguments are missing, both values are null; a missing course id key reads as 0.
        val courseId = arguments?.getLong(TAG_COURSE_ID)
        val clips = arguments?.getParcelable<PortableClips>(TAG_CLIPS)

        viewModel?.uploadScreenSharingTemporaryDocument(
                courseId = courseId,
                portableClips = clips
        )
    }

    override fun onStart()
    {
        super.onStart()

        isStarted = true

        (dialog as? HorizontalProgressDialog)?.getButton(
                DialogInterface.BUTTON_NEGATIVE
        )?.setOnClickListener {
            if (!isResumed || !ClickBacklash.accept()) return@setOnClickListener

            viewModel?.reset()
        }
    }

    override fun onStop()
    {
        super.onStop()

        isStarted = false
    }

    private var isStarted: Boolean = false

    private var viewModel: UploadScreenSharingTemporaryDialogViewModel? = null

    companion object
    {
        fun newInstance(
                courseId: Long,
                clips: Iterable<Clip>
        ): UploadScreenSharingTemporaryDocumentDialogFragment
        {
            val fragment = UploadScreenSharingTemporaryDocumentDialogFragment()

            // Passing the PortableClips class loader lets getParcelable unmarshal the clips when
            // the arguments are read back.
            val args = Bundle(PortableClips::class.java.classLoader)
            args.putLong(TAG_COURSE_ID, courseId)
            args.putParcelable(
                    TAG_CLIPS,
                    PortableClips(clips.toCollection(arrayListOf()))
            )
            fragment.arguments = args

            return fragment
        }

        // These keys are used only inside this companion, so the arguments can be written and read
        // only through newInstance and onActivityCreated.
        private val TAG_COURSE_ID = createTag(Companion, "course_id")
        private val TAG_CLIPS = createTag(Companion, "clips")
    }
}
