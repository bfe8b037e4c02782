/*
 * Shows a non-cancelable loading spinner while a view model imports an audio clip from a content
 * URI, then hands the clip back to its host. newInstance packs the URI and an entrance id into the
 * arguments, and onCreate reads the id back. onActivityCreated subscribes to the view model's
 * result before it starts the import. A failure is posted to the app bus as an ExceptionEvent, and
 * a success reaches OnCompletedListener; the dialog dismisses itself in both cases.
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

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.AudioImportDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class AudioImportDialogFragment : AppCompatDialogFragment() {
	/**
	 * Implemented by the parent fragment or, failing that, the activity; entranceId comes back
	 * exactly as passed to newInstance, so the host can tell which request finished.
	 */
	interface OnCompletedListener {
		fun onAudioImportCompleted(clip: AudioClip, entranceId: Int)
	}

	companion object {
		private val CONTENT_URI_TAG = createTag("content_uri")
		private val ENTRANCE_ID_TAG = createTag("entrance_id")

		fun newInstance(
			contentUri: Uri,
			@IdRes entranceId: Int
		): AudioImportDialogFragment {
			val fragment = AudioImportDialogFragment()
			val arguments = Bundle()

			arguments.putParcelable(
				CONTENT_URI_TAG,
				contentUri
			)

			arguments.putInt(
				ENTRANCE_ID_TAG,
				entranceId
			)

			fragment.arguments = arguments
			return fragment
		}
	}

	internal var entranceId = 0
	private var viewModel: AudioImportDialogViewModel? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// With cancel turned off, back presses and outside touches leave the dialog up, so it is
		// dismissed only in the result handler below.
		isCancelable = false
		arguments?.let {
			entranceId = it.getInt(ENTRANCE_ID_TAG)
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = requireContext()
		return SpinnerProgressDialog(context).apply {
			setMessage(context.getString(R.string.loading))
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		viewModel =
			ViewModelProviders.of(this).get(AudioImportDialogViewModel::class.java)
				.also { vm ->
					vm.result.observe(this, Observer observer@{ result ->
						if (result == null) return@observer

						// The observed value is handled on a later UI turn, and only if the
						// fragment is still started; a result arriving while stopped is dropped
						// rather than delivered.
						postOnUi {
							if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
							// A canceled token drops the result and leaves the dialog showing.
							if (result.cancelToken.isCanceled) return@postOnUi

							result.exception?.let {
								dismiss()
								drateNixApp?.busPost(
									ExceptionEvent(
										exception = it
									)
								)

								return@postOnUi
							}

							val clip = result.value

							// After dismissing, the parent fragment is checked first and the
							// activity second; if neither implements OnCompletedListener, the clip
							// is dropped without notice.
							dismiss()

							(parentFragment as? OnCompletedListener ?: activity as? OnCompletedListener)?.onAudioImportCompleted(
								clip,
								entranceId
							)
						}
					})
				}

		// With no arguments the URI is null, and it is still passed to the view model.
		val contentUri = arguments?.getParcelable<Uri>(CONTENT_URI_TAG)

		viewModel?.importAudioClipFrom(contentUri)
	}
}
