/*
 * Shows a non-cancelable spinner while SignOutDialogViewModel signs out, then dismisses itself and
 * tells a listener implementing OnSignOutListener. onActivityCreated subscribes to the view
 * model's result before it calls signOut. Each non-null result, failed or not, ends in dismissal
 * and the callback. The screen orientation stays locked from onStart to onStop.
 */
package tv.dratenix.loilonote.sign_in

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.SignOutDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

class SignOutDialogFragment : AppCompatDialogFragment() {
	interface OnSignOutListener {
		fun onSignedOut()
	}

	private var viewModel: SignOutDialogViewModel? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Back presses and outside taps cannot close the spinner, so only a result can end it.
		this.isCancelable = false
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = this.requireContext()

		val dialog = SpinnerProgressDialog(context)
		dialog.setMessage(context.getString(R.string.logging_out))
		return dialog
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// ViewModelProviders.of(this) keeps the view model across configuration changes, so a
		// recreated fragment observes the same result LiveData.
		val viewModel =
			ViewModelProviders.of(this).get(SignOutDialogViewModel::class.java)
				.also { this.viewModel = it }

		viewModel.result?.observe(this, Observer {
			it ?: return@Observer

			postOnUi {
				// Results that arrive while the fragment is not started are dropped here, so
				// neither dismiss nor the listener callback runs for them.
				if (!this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

				it.let {
					val cancelToken = it.cancelToken
					// An exception from a non-canceled sign-out is only logged; the dismissal and
					// callback below still run.
					if (!cancelToken.isCanceled) {
						it.exception?.let {
							LoiLog.w("Exception occurred. But ignoring.", it)
						}
						Unit
					}
				}

				this.dismiss()

				var parentListener = this.parentFragment as? OnSignOutListener
				if (parentListener == null) {
					parentListener =
						activity as? OnSignOutListener
				}
				parentListener?.onSignedOut()
			}
		})

		viewModel.signOut()
	}

	override fun onStart() {
		super.onStart()

		this.getDrateNixActivity()?.lockOrientation()
	}

	override fun onStop() {
		super.onStop()

		this.getDrateNixActivity()?.unlockOrientation()
	}
}
