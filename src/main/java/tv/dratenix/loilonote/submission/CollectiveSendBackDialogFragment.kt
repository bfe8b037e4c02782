/*
 * Shows a non-cancelable progress bar while a view model chosen by the subclass sends back the
 * submission document sources, then reports success or failure to an InteractionListener. Sources
 * come in through the arguments, written by createArguments and read in onCreate.
 * onActivityCreated observes progress and result before starting collectiveSendBack, and Cancel
 * calls reset on the view model.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.CollectiveSendBackDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.runOnUi
import java.util.ArrayList
import java.util.concurrent.TimeUnit

abstract class CollectiveSendBackDialogFragment : AppCompatDialogFragment() {
	companion object {
		private val TAG_SOURCES = createTag(Companion, "sources")
	}

	interface InteractionListener {
		fun onCollectiveSendBackSucceeded()
		fun onCollectiveSendBackFailed(e: Exception)
	}

	protected var viewModel: CollectiveSendBackDialogViewModel? = null
	internal var sources: ArrayList<SubmissionDocumentSource>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		this.isCancelable = false

		this.sources = this.arguments?.getParcelableArrayList<SubmissionDocumentSource>(TAG_SOURCES)
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = this.requireContext()

		val dialog = HorizontalProgressDialog(context)

		dialog.setMessage(context.getString(R.string.sending_back))
		dialog.progressNumberFormat = "%1d/%2d"
		// The bar counts one step per source, shown as current/max by the format above; without
		// sources the maximum falls back to 1000.
		dialog.progressMax = this.sources?.size ?: 1000

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ ->
			if (!isResumed || !ClickBacklash.accept()) return@setButton

			this.viewModel?.reset()
		}

		return dialog
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		val viewModel =
			this.getCollectiveSendBackDialogViewModel()
				.also { this.viewModel = it }

		viewModel?.progress?.observe(this, Observer {
			it?.let {
				(this.dialog as? HorizontalProgressDialog)?.progress = it.rawCurrent.toInt()
			}
		})

		viewModel?.result?.observe(this, Observer {
			it ?: return@Observer

			postOnUi {
				// Dismissing after the state is saved would make the fragment transaction throw,
				// so such results, and results for a detached fragment, are dropped without
				// dismissing or notifying.
				if (!this.isAdded || this.isStateSaved) return@postOnUi

				this.dismiss()

				it.let {
					val cancelToken = it.cancelToken
					// A canceled result closes the dialog but calls neither listener method.
					if (!cancelToken.isCanceled) {
						val exception = it.exception
						if (exception != null) {
							// The parent fragment is asked first, then the host activity; if
							// neither implements InteractionListener, the outcome goes unreported.
							var parentListener = this.parentFragment as? InteractionListener
							if (parentListener == null) {
								parentListener =
									activity as? InteractionListener
							}
							parentListener?.onCollectiveSendBackFailed(exception)
						} else {
							val value = it.value
							var parentListener = this.parentFragment as? InteractionListener
							if (parentListener == null) {
								parentListener =
									activity as? InteractionListener
							}
							parentListener?.onCollectiveSendBackSucceeded()
						}
						Unit
					}
				}
			}
		})

		viewModel?.collectiveSendBack(this.sources) {
			// Forces the bar to full and switches the message to sent_back on the UI thread before
			// the pause below.
			runOnUi {
				(this.dialog as? HorizontalProgressDialog)?.apply {
					progress = this@CollectiveSendBackDialogFragment.sources?.size ?: 0
					setMessage(this@CollectiveSendBackDialogFragment.context?.getString(R.string.sent_back))
				}
			}

			// Keep the completed state on screen for a moment
			TimeUnit.SECONDS.sleep(1)
		}
	}

	private var isStarted = false

	override fun onStart() {
		super.onStart()

		this.isStarted = true
	}

	override fun onStop() {
		super.onStop()

		this.isStarted = false
	}

	protected fun createArguments(sources: ArrayList<SubmissionDocumentSource>): Bundle =
		Bundle().also {
			it.putParcelableArrayList(TAG_SOURCES, sources)
		}

	/**
	 * Subclasses return the view model that performs the send-back; returning null leaves the
	 * dialog showing with nothing observed and no work started.
	 */
	protected abstract fun getCollectiveSendBackDialogViewModel(): CollectiveSendBackDialogViewModel?
}
