/*
 * Shows a popup with the signed-in user's formatted name and a `signInId@schoolId` line, both read
 * from the app's user session. It also has a link to the support site and a sign-out button.
 * Sign-out dismisses the popup and then tells the parent fragment or activity that implements
 * `OnUserProfileListener`. The window is pinned to the bottom-end corner with a light dim.
 */
package tv.dratenix.loilonote.main_menu

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.goToSupportSite
import tv.dratenix.loilonote.model.UserNameFormatter
import tv.dratenix.loilonote.util.ClickBacklash

class UserProfileDialogFragment() : AppCompatDialogFragment() {
    /**
     * These are safe casts, so a missing view or one of another type leaves the reference null and
     * its text is never set.
     */
    private var userNameView: TextView? = null
    private var signedInIdView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_desktop_signout_popup, container, false)

        userNameView = view.findViewById<View>(R.id.signed_in_user_popup_user_name) as? TextView
        signedInIdView = view.findViewById<View>(R.id.signed_in_user_popup_sign_in_id) as? TextView

        val drateNixApp = getDrateNixApp()

        // When there is no app or no signed-in user, both text views keep whatever text the layout
        // gives them.
        drateNixApp?.userSession?.signedInUser?.let { signedInUser ->
            userNameView?.text = UserNameFormatter.formatName(
                signedInUser.user.signInId,
                signedInUser.user.firstName,
                signedInUser.user.lastName,
                signedInUser.user.lang
            )

            // For example, sign-in id "u1" with school id "s9" shows "u1@s9".
            signedInIdView?.text = "${signedInUser.user.signInId}@${signedInUser.credential.schoolId}"
        }

        view.findViewById<View>(R.id.access_to_support_site)?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            if (!ClickBacklash.accept()) return@setOnClickListener

            goToSupportSite()
        }

        view.findViewById<View>(R.id.signed_in_user_popup_sign_out_button)?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            if (!ClickBacklash.accept()) return@setOnClickListener

            // The parent fragment is tried first, then the activity. If neither implements the
            // interface, the click only closes the popup.
            val listener = (parentFragment as? OnUserProfileListener) ?: (activity as? OnUserProfileListener)

            dismiss()

            listener?.onSignOutButtonClicked()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The window is only reached here, after the view is created. Gravity pins it to the
        // bottom-end corner, and a dim of 0.4 darkens what is behind it by 40%.
        dialog?.window?.setGravity(Gravity.BOTTOM or Gravity.END)

        dialog?.window?.setDimAmount(0.4f)
    }

    interface OnUserProfileListener {
        fun onSignOutButtonClicked()
    }
}
