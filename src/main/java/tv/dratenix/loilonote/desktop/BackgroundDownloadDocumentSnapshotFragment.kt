/*
 * Loads a submission's replied document in the background through a view model and reports the
 * outcome to a listener, which is the parent fragment if it implements OnDownloadListener and
 * otherwise the activity. newInstance stores the course id and source in the arguments. onCreate
 * reads the course id back, and onActivityCreated attaches an observer before it starts the load
 * with the source. The listener is told of start and stop in onStart and onStop, and results reach
 * it only while the fragment is started.
 */
package tv.dratenix.loilonote.desktop

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.view_models.BackgroundDownloadDocumentSnapshotViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class BackgroundDownloadDocumentSnapshotFragment : Fragment() {
    companion object {
        private val COURSE_TAG = createTag(BackgroundDownloadDocumentSnapshotFragment.Companion, "course")
        private val SOURCE_TAG = createTag(BackgroundDownloadDocumentSnapshotFragment.Companion, "source")
        /**
         * Arguments are kept when the fragment is recreated, so both values survive a
         * configuration change.
         */
        fun newInstance(courseId: Long, source: SubmissionDocumentSource): BackgroundDownloadDocumentSnapshotFragment {
            val fragment = BackgroundDownloadDocumentSnapshotFragment()
            val args = Bundle()
            args.putLong(COURSE_TAG, courseId)
            args.putParcelable(SOURCE_TAG, source)
            fragment.arguments = args
            return fragment
        }
    }

    private var viewModel: BackgroundDownloadDocumentSnapshotViewModel? = null
    /**
     * Stays null until onCreate finds arguments; a missing key reads as 0 from the Bundle.
     */
    var courseId: Long? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            this.courseId = it.getLong(COURSE_TAG)
        }
    }

    override fun onStart() {
        super.onStart()
        // The parent fragment wins over the activity; if neither implements the interface, nothing
        // is called.
        val listener = (parentFragment as? OnDownloadListener) ?: (activity as? OnDownloadListener)
        listener?.onBackgroundDownloadDocumentSnapshotStart()
    }

    override fun onStop() {
        super.onStop()
        (parentFragment as? OnDownloadListener)?.onBackgroundDownloadDocumentSnapshotStop()
                ?: (activity as? OnDownloadListener)?.onBackgroundDownloadDocumentSnapshotStop()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment and outlives configuration changes, so a
        // reattached observer can receive a result already produced.
        this.viewModel = ViewModelProviders.of(this).get(BackgroundDownloadDocumentSnapshotViewModel::class.java)
        viewModel?.result?.observe(this, Observer { result: Result<ArrayList<Clip>>? ->
            if (result == null) {
                return@Observer
            }
            // Delivery is deferred to a later UI-thread pass and dropped if the fragment is
            // stopped by then, so listeners are never called while stopped.
            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@postOnUi
                }
                // A canceled result is dropped silently, so the listener hears neither success nor
                // failure.
                if (!result.cancelToken.isCanceled) {
                    // An exception takes precedence over the value: it is posted to the app bus as
                    // an ExceptionEvent and the listener is told of the failure.
                    result.exception?.let {
                        getDrateNixApp()?.busPost(ExceptionEvent(it))
                        ((parentFragment as? OnDownloadListener) ?: (activity as? OnDownloadListener))?.onBackgroundDownloadDocumentSnapshotFailed(this)
                    } ?: run {
                        val value = result.value
                        ((parentFragment as? OnDownloadListener) ?: (activity as? OnDownloadListener))?.onBackgroundDownloadDocumentSnapshotSucceeded(this, value)
                    }
                }
            }
        })
        val source = arguments?.getParcelable<SubmissionDocumentSource?>(SOURCE_TAG)
        // The load starts only after the observer is attached; source is null if the argument is
        // absent.
        viewModel?.loadRepliedDocument(source)
    }

    interface OnDownloadListener {
        fun onBackgroundDownloadDocumentSnapshotStart()

        fun onBackgroundDownloadDocumentSnapshotSucceeded(sender: BackgroundDownloadDocumentSnapshotFragment, clips: ArrayList<Clip>)

        fun onBackgroundDownloadDocumentSnapshotFailed(sender: BackgroundDownloadDocumentSnapshotFragment)

        fun onBackgroundDownloadDocumentSnapshotStop()
    }
}
