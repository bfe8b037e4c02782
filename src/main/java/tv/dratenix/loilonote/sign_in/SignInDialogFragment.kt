/*
 * Shows a non-cancelable logging-in spinner while SignInDialogViewModel signs in with the
 * Credential passed through newInstance, then routes the outcome. An exception closes the dialog
 * and posts an ExceptionEvent on the app bus. Otherwise it closes and calls onSignInFinished on
 * the parent fragment, or else the activity, if that implements OnSignInListener. A canceled
 * result is dropped and leaves the dialog showing. Results that arrive while the fragment is not
 * resumed are parked in pendingDelivery and replayed by onResume.
 */
package tv.dratenix.loilonote.sign_in

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.SignInDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

internal class SignInDialogFragment : AppCompatDialogFragment() {
    private var viewModel: SignInDialogViewModel? = null
    /**
     * Holds at most one deferred delivery; a later result arriving before onResume overwrites the
     * earlier one.
     */
    private var pendingDelivery: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoiLog.d("Mira: onCreated")
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        LoiLog.d("Mira: onCreateDialog")
        val context = requireContext()
        val dialog = SpinnerProgressDialog(context)

        dialog.setMessage(context.getString(R.string.logging_in))

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LoiLog.d("Mira: onActivityCreated")

        viewModel = ViewModelProviders.of(this).get(SignInDialogViewModel::class.java)

        viewModel?.result?.observe(this, Observer { result ->
            result ?: return@Observer

            // A named local function so it can store a reference to itself, with this result
            // captured, as pendingDelivery.
            fun deliver() {
                // A result arriving while not resumed is held and handled again in onResume.
                if (!isResumed) {
                    pendingDelivery = ::deliver
                    return
                }

                // Returns without dismissing, so a canceled sign-in leaves the spinner open and
                // notifies nobody.
                if (result.cancelToken.isCanceled) {
                    return
                }

                result.exception?.also {
                    dismiss()
                    getDrateNixApp(this)?.busPost(ExceptionEvent(it))
                } ?: result.value.also {
                    dismiss()

                    ((parentFragment as? OnSignInListener) ?: (activity as? OnSignInListener))?.onSignInFinished()
                }
            }
            postOnUi { deliver() }
        })

        // Null when the fragment was created without newInstance; it is passed to signIn
        // unchanged.
        val credential = arguments?.getParcelable<Credential>(CREDENTIAL_TAG)

        viewModel?.signIn(credential)
    }

    override fun onResume() {
        super.onResume()
        // Cleared before invoking, so the same delivery cannot run twice.
        pendingDelivery?.also {
            pendingDelivery = null
            it()
        }
    }

    interface OnSignInListener {
        fun onSignInFinished()
    }

    companion object {
        /**
         * Built by createTag from the companion; newInstance writes and onActivityCreated reads
         * with this same key.
         */
        private val CREDENTIAL_TAG = createTag(this, "credential")

        fun newInstance(credential: Credential): SignInDialogFragment {
            val fragment = SignInDialogFragment()
            // Given Credential's class loader so getParcelable can recreate the Credential from
            // the bundle.
            val bundle = Bundle(Credential::class.java.classLoader)

            bundle.putParcelable(CREDENTIAL_TAG, credential)
            fragment.arguments = bundle

            return fragment
        }
    }
}
