/*
 * Runs a clip download for a document in a fragment that has no view of its own, and reports to
 * its host through OnCompletedListener. newInstance stores the course id, document id and share
 * type in the arguments. onCreate exposes the course id and share type as read-only properties so
 * the host can identify the sender. onActivityCreated subscribes to the view model's result and
 * then asks it to load the clips. The host hears start and stop as the fragment's lifecycle moves,
 * and gets the whole Result, failures included, only while started.
 */
package tv.dratenix.loilonote.desktop

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment

import java.util.ArrayList

import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.ShareType
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.view_models.BackgroundDownloadDocumentViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class BackgroundDownloadDocumentFragment : Fragment() {
	interface OnCompletedListener {
		fun onBackgroundDownloadDocumentStart(sender: BackgroundDownloadDocumentFragment)

		fun onBackgroundDownloadDocumentCompleted(
			sender: BackgroundDownloadDocumentFragment,
			result: Result<ArrayList<Clip>>
		)

		fun onBackgroundDownloadDocumentStop(sender: BackgroundDownloadDocumentFragment)
	}

	companion object {
		private val COURSE_ID_TAG = createTag("course_id")
		private val DOCUMENT_ID_TAG = createTag("document_tag")
		private val SHARE_TYPE_TAG = createTag("share_type")

		fun newInstance(
			courseId: Long,
			documentId: Long,
			shareType: ShareType
		): BackgroundDownloadDocumentFragment {
			val fragment = BackgroundDownloadDocumentFragment()
			val arguments = Bundle()

			arguments.putLong(
				COURSE_ID_TAG,
				courseId
			)

			arguments.putLong(
				DOCUMENT_ID_TAG,
				documentId
			)

			// The enum is stored by ordinal and rebuilt with values() in onCreate, so reordering
			// the ShareType constants changes what a saved argument maps to.
			arguments.putInt(
				SHARE_TYPE_TAG,
				shareType.ordinal
			)

			fragment.arguments = arguments
			return fragment
		}
	}

	var courseId: Long? = null
		private set
	var shareType: ShareType? = null
		private set

	private var viewModel: BackgroundDownloadDocumentViewModel? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		arguments?.let {
			// getLong yields 0 for a missing key, so courseId stays null only when there are no
			// arguments at all.
			courseId = it.getLong(COURSE_ID_TAG)
			shareType = ShareType.values()[it.getInt(SHARE_TYPE_TAG)]
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		viewModel =
			ViewModelProviders.of(this).get(BackgroundDownloadDocumentViewModel::class.java)
				.also { vm ->
					vm.result.observe(this, Observer observer@{ result ->
						if (result == null) return@observer

						// The host is looked up when the posted block runs, with the parent
						// fragment first and then the activity; if neither implements the
						// listener, the result is discarded.
						postOnUi {
							// A result that arrives while the fragment is stopped is dropped,
							// not queued for later delivery.
							if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

							(parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener)?.onBackgroundDownloadDocumentCompleted(
								this,
								result
							)
						}
					})
				}

		val documentId = arguments?.getLong(DOCUMENT_ID_TAG)

		@Suppress("Deprecation")
		viewModel?.loadDocumentClips(documentId)
	}

	override fun onStart() {
		super.onStart()

		(parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener)?.onBackgroundDownloadDocumentStart(
			this
		)
	}

	/**
	 * The host is told of the stop before super.onStop runs, whereas the start is reported after
	 * super.onStart.
	 */
	override fun onStop() {
		(parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener)?.onBackgroundDownloadDocumentStop(
			this
		)

		super.onStop()
	}
}
