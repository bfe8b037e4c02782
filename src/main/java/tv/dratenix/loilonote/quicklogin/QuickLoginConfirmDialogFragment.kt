/*
 * Shows a quick-login confirmation dialog that the user cannot cancel by back press or outside
 * touch, and whose login button stays disabled until the view model's result LiveData emits a
 * non-null value. newInstance packs the title and user into arguments, and onCreate reads them
 * back. The button's enabled flag is carried across recreation through onSaveInstanceState. In
 * onActivityCreated the result observer is attached before sleep() is called. A login click hands
 * the user to the parent fragment if it implements InteractionListener, otherwise to the activity.
 */
package tv.dratenix.loilonote.quicklogin

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.QuickLoginConfirmDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class QuickLoginConfirmDialogFragment: AppCompatDialogFragment() {
    interface InteractionListener {
        fun onQuickLoginConfirmDialogConfirmed(user: UserTag)
    }

    private var viewModel: QuickLoginConfirmDialogViewModel? = null

    /**
     * Starts false, so login is disabled until the observer flips it or a saved state restores it.
     */
    private var isLoginButtonEnabled = false
    /**
     * Kept so the observer can enable the button after the view exists. It is null if the layout
     * has no Button with that id.
     */
    private var loginButton: Button? = null

    private var code: Int? = null
    private var loginInfo: String? = null
    private var user: UserTag? = null

    companion object {
        private val TAG_TITLE = createTag("title")
        private val TAG_CODE = createTag("code")
        private val TAG_USER = createTag("user")
        private val TAG_LOGIN_BUTTON_ENABLED = createTag("login_button_enabled")

        fun newInstance(
            code: Int,
            title: String,
            user : UserTag
        ): QuickLoginConfirmDialogFragment {
            val fragment = QuickLoginConfirmDialogFragment()
            // Giving the bundle UserTag's class loader lets the Parcelable user be unmarshalled
            // when onCreate reads it back.
            val args = Bundle(UserTag::class.java.classLoader)
            args.putInt(TAG_CODE, code)
            args.putString(TAG_TITLE, title)
            args.putParcelable(TAG_USER, user)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog_Alert)
        // The dialog is not cancelable, so the cancel button's dismiss() is how the user closes
        // it.
        setCancelable(false)

        code = arguments?.getInt(TAG_CODE)
        loginInfo = arguments?.getString(TAG_TITLE)
        user = arguments?.getParcelable(TAG_USER)

        // With no saved state, as on first creation, the button starts disabled. After recreation
        // the earlier enabled state returns.
        isLoginButtonEnabled = savedInstanceState?.getBoolean(TAG_LOGIN_BUTTON_ENABLED) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(TAG_LOGIN_BUTTON_ENABLED, isLoginButtonEnabled)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_quicklogin_dialog, container, false)

        (view.findViewById<View>(R.id.quicklogin_dialog_title) as? TextView)?.let {
            it.text = loginInfo ?: ""
        }

        view.findViewById<View>(R.id.quicklogin_dialog_cancel_button)?.setOnClickListener {
            // Clicks that arrive while the fragment is not resumed are ignored.
            if(!isResumed) return@setOnClickListener
            dismiss()
        }

        loginButton = (view.findViewById<View>(
            R.id.quicklogin_dialog_login_button
        ) as? Button)?.apply {
            isEnabled = isLoginButtonEnabled
            setOnClickListener {
                // Clicks are ignored when the fragment is not resumed or when the user argument is
                // missing.
                if(!isResumed) return@setOnClickListener
                val quickLoginUser = user ?: return@setOnClickListener
                // Clicks rejected by ClickBacklash.accept() are dropped. The parent fragment is
                // tried before the activity, and if neither implements InteractionListener the
                // click has no effect.
                if (!ClickBacklash.accept()) return@setOnClickListener
                ((parentFragment as? InteractionListener) ?: (activity as? InteractionListener))?.onQuickLoginConfirmDialogConfirmed(
                    quickLoginUser
                )
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this)
            .get(QuickLoginConfirmDialogViewModel::class.java)

        // Null results are ignored. The UI change is posted, and it is skipped if the fragment is
        // not started when it runs.
        viewModel?.result?.observe(this, Observer { result ->
            result ?: return@Observer
            postOnUi {
                if(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

                // Storing the flag, and not only applying it to the button, lets
                // onSaveInstanceState persist the enabled state.
                isLoginButtonEnabled = true
                loginButton?.isEnabled = isLoginButtonEnabled
            }
        })

        // Called after observe, so the observer is already attached when sleep() runs.
        viewModel?.sleep()
    }
}
