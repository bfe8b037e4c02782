/*
 * A non-cancelable spinner dialog that hands a list of clips to a view model for simplification
 * and waits for the outcome. newInstance packs the clips into the arguments, and onActivityCreated
 * observes the view model's result before starting simplifyDocumentClips with them. A result is
 * acted on only while the fragment is resumed; otherwise it is parked in pendingDelivery and
 * replayed from onResume. An exception dismisses the dialog and posts an ExceptionEvent to the app
 * bus, while success dismisses it and passes the clips to the parent fragment or activity that
 * implements OnCompletedListener.
 */
package tv.dratenix.loilonote.timeline

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment

import java.util.ArrayList

import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.PrepareImportDocumentClipFromTimelineDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class PrepareImportDocumentClipFromTimelineDialogFragment :AppCompatDialogFragment() {
    interface OnCompletedListener {
        fun onPrepareImportDocumentClipFromTimelineCompleted(clips: ArrayList<Clip>): Unit
    }
    companion object {
        private val CLIPS_TAG = createTag(Companion, "clips")
        fun newInstance(clips: ArrayList<Clip>): PrepareImportDocumentClipFromTimelineDialogFragment {
            val f = PrepareImportDocumentClipFromTimelineDialogFragment()
            // The Bundle uses Clip's class loader so the parcelled clips can be unmarshalled when
            // the arguments are read back.
            val bundle = Bundle(Clip::class.java.classLoader)
            bundle.putParcelable(CLIPS_TAG, PortableClips(clips))
            f.arguments = bundle
            return f
        }
    }
    private var viewModel: PrepareImportDocumentClipFromTimelineDialogViewModel? = null
    /**
     * Holds a deliver closure captured while the fragment was not resumed; onResume clears it
     * before running it.
     */
    private var pendingDelivery: (() -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close the spinner, so it is dismissed only by
        // the result handling below.
        isCancelable = false
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.loading))
        return dialog
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, and its LiveData replays the latest value to
        // a newly registered observer.
        viewModel = ViewModelProviders.of(this).get(PrepareImportDocumentClipFromTimelineDialogViewModel::class.java)
        viewModel?.result?.observe(this, Observer { result ->
            if (result == null) return@Observer
            // Posted to the UI thread so the isResumed check and dismiss run after the current
            // dispatch; a result arriving while paused is held until the fragment resumes.
            fun deliver() { postOnUi {
                // The closure stored here is deliver itself, so on resume it posts again and
                // repeats the resumed and cancel checks.
                if (!isResumed) { pendingDelivery = ::deliver; return@postOnUi }
                if (result.cancelToken.isCanceled) return@postOnUi
                result.exception?.let { exception ->
                    dismiss()
                    context?.getDrateNixApp()?.busPost(ExceptionEvent(exception))
                } ?: run {
                    @Suppress("UNCHECKED_CAST")
                    val clips = result.value as ArrayList<Clip>
                    dismiss()
                    // A parent fragment listener takes precedence over the activity; if neither
                    // implements the interface, the dialog still dismisses and the clips go
                    // nowhere.
                    val l = parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener
                    l?.onPrepareImportDocumentClipFromTimelineCompleted(clips)
                }
            } }
            deliver()
        })
        val clips = arguments?.getParcelable<PortableClips>(CLIPS_TAG)
        viewModel?.simplifyDocumentClips(clips)
    }
    override fun onResume() {
        super.onResume()
        pendingDelivery?.let { pendingDelivery = null; it() }
    }
}
