/*
 * Sign-in screen: collects school ID, user ID and password, rejects any empty field, and opens
 * SignInDialogFragment as a child dialog with a Credential built from them. Pressing Enter in any
 * input or tapping the sign-in button leads to the same request path. The child dialog reports
 * back through onSignInFinished, which forwards onSignedIn to the parent fragment or, failing
 * that, the activity. The other buttons open the sign-up web page or settings. The school ID is
 * prefilled from the credential the app restores.
 */
package tv.dratenix.loilonote.sign_in

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.goToSignUpWebPage
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.startSettingsActivity
import tv.dratenix.loilonote.util.ClickBacklash

internal class SignInFragment : Fragment(), SignInDialogFragment.OnSignInListener {
    /**
     * View references set in onCreateView; each stays null if the layout lacks the view or it has
     * another type, because of the as? casts.
     */
    private var signInScrollContent: View? = null
    private var schoolIdInput: TextView? = null
    private var userIdInput: TextView? = null
    private var passwordInput: TextView? = null

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sign_in, container, false)

        signInScrollContent = view.findViewById<View>(R.id.sign_in_scroll_content) as? View

        schoolIdInput = view.findViewById<View>(R.id.sign_in_school_id_input) as? TextView
        userIdInput = view.findViewById<View>(R.id.sign_in_user_id_input) as? TextView
        passwordInput = view.findViewById<View>(R.id.sign_in_password_input) as? TextView

        // Only the school ID is prefilled; the user ID and password fields are left as the layout
        // defines them.
        getDrateNixApp(this)?.restoreCredential()?.also {
            schoolIdInput?.text = it.schoolId
        }

        // Tapping the scroll content outside the inputs hides the keyboard.
        signInScrollContent?.setOnClickListener { clicked ->
            if (!isResumed || !ClickBacklash.accept()) {
                return@setOnClickListener
            }

            hideSoftInput(clicked)
        }

        // Shared by all three inputs. Only the ENTER key-down submits and is consumed; other keys
        // and the ENTER key-up return false, so the input still handles them.
        val listener = View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                sendSignInRequest()

                return@OnKeyListener true
            }

            false
        }

        schoolIdInput?.setOnKeyListener(listener)
        userIdInput?.setOnKeyListener(listener)
        passwordInput?.setOnKeyListener(listener)

        view.findViewById<View>(R.id.sign_in_sign_in_button)?.setOnClickListener { clicked ->
            if (!isResumed || !ClickBacklash.accept()) {
                return@setOnClickListener
            }

            hideSoftInput(clicked)
            sendSignInRequest()
        }

        view.findViewById<View>(R.id.sign_in_sign_up_button)?.setOnClickListener { clicked ->
            if (!isResumed || !ClickBacklash.accept()) {
                return@setOnClickListener
            }

            hideSoftInput(clicked)

            goToSignUpWebPage(this)
        }

        view.findViewById<View>(R.id.sign_in_preference_button)?.setOnClickListener {
            if (!isResumed || !ClickBacklash.accept()) {
                return@setOnClickListener
            }

            startSettingsActivity(this)
        }

        val versionLabel = view.findViewById<View>(R.id.sign_in_version_label) as? TextView

        versionLabel?.text = "2.6.1(60)"

        return view
    }

    private fun sendSignInRequest() {
        // Returns silently if any input view is missing.
        val schoolId = schoolIdInput?.text ?: return
        val userId = userIdInput?.text ?: return
        val password = passwordInput?.text ?: return

        // For example, an empty school ID with the other fields filled shows the error message
        // dialog and sends no request.
        if (schoolId.isEmpty() || userId.isEmpty() || password.isEmpty()) {
            MessageDialogFragment.newInstance(getString(R.string.school_code_or_user_id_or_password_are_empty)).show(childFragmentManager, null)

            return
        }

        // Texts are copied to Strings. Showing the dialog on childFragmentManager makes this
        // fragment its parentFragment, which is how SignInDialogFragment finds the
        // OnSignInListener.
        SignInDialogFragment.newInstance(
                Credential(
                        schoolId.toString(),
                        userId.toString(),
                        password.toString()
                )
        ).show(childFragmentManager, null)
    }

    /**
     * Called by SignInDialogFragment after a successful, non-canceled result.
     */
    override fun onSignInFinished() {
        ((parentFragment as? OnSignInListener) ?: (activity as? OnSignInListener))?.onSignedIn()
    }

    /**
     * Uses the clicked view's window token; does nothing if there is no context or no
     * InputMethodManager.
     */
    private fun hideSoftInput(v: View) {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    override fun onStart() {
        super.onStart()

        // Called on every start, so the system bars come back each time the screen becomes
        // visible.
        getDrateNixActivity(this)?.showSystemBars()
    }

    /**
     * Separate from SignInDialogFragment.OnSignInListener; the host of this screen implements this
     * one to learn the sign-in completed.
     */
    interface OnSignInListener {
        fun onSignedIn()
    }
}
