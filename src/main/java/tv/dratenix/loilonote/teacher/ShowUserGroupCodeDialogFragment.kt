/*
 * Shows a user group's name and join code in a dialog, and keeps polling the group's member list
 * to display the member count. newInstance puts the course and code into the arguments, and
 * onCreate reads them back. A promise loader fetches the members into users, which also survives
 * instance-state saves. While the dialog stays resumed, each successful result schedules a reload
 * five seconds later. Pausing drops results, which halts polling, and onResume restarts it when
 * nothing is loading.
 */
package tv.dratenix.loilonote.teacher

import android.os.Bundle
import android.support.v4.content.Loader
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.getViewSize
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader

class ShowUserGroupCodeDialogFragment : AppCompatDialogFragment() {
    /**
     * The parent fragment is checked first for this interface, then the activity; if neither
     * implements it, closing notifies no one.
     */
    interface OnDismissListener {
        fun onShowUserGroupCodeDialogDismissed(course: Course)
    }

    private var course: Course? = null
    private var userGroupCode: String? = null

    /**
     * Stays null until the first load succeeds or saved state restores it, and the count then
     * shows 0.
     */
    private var users: ArrayList<UserTag>? = null

    private var countText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog_Band)
        // With cancel disabled, back presses and outside taps do not dismiss, so the close button
        // is the only shown path that reports the dismissal.
        setCancelable(false)

        course = arguments?.getParcelable(COURSE_TAG)
        userGroupCode = arguments?.getString(USER_GROUP_CODE_TAG)

        // Restoring the list lets the count appear before the first reload finishes.
        savedInstanceState?.let {
            if (it.containsKey(USERS_TAG)) {
                users = it.getParcelableArrayList(USERS_TAG)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        users?.let {
            outState.putParcelableArrayList(USERS_TAG, it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_show_user_group_code, container, false)

        course?.let {
            val nameText = rootView.findViewById<View>(R.id.show_user_group_code_name_text) as? TextView
            nameText?.text = it.userGroupName
        }

        userGroupCode?.let {
            val codeText = rootView.findViewById<View>(R.id.show_user_group_code_code_text) as? TextView
            codeText?.text = it
        }

        countText = rootView.findViewById<View>(R.id.show_user_group_code_count_text) as? TextView
        // Runs before any load, so it shows the restored count or 0.
        updateCountUi()

        rootView.findViewById<View>(R.id.user_group_code_close_button)?.let {
            it.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // A click while paused is ignored, and ClickBacklash.accept must also let it
                    // through.
                    if (isResumed && ClickBacklash.accept()) {
                        dismiss()

                        // The listener is told only when the arguments held a course.
                        course?.let {
                            val dismissListener = parentFragment as? OnDismissListener
                                    ?: activity as? OnDismissListener
                            dismissListener?.onShowUserGroupCodeDialogDismissed(it)
                        }
                    }
                }
            })
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The loader starts only when getViewSize yields a size; the dialog takes its x as width
        // and wraps its height.
        context?.getViewSize()?.let {
            dialog.window?.setLayout(it.x, ViewGroup.LayoutParams.WRAP_CONTENT)

            // restartLoader drops any existing loader with id 0 and starts a new load from the
            // fragment arguments.
            loaderManager.restartLoader(0, arguments, loaderCallbacks)
        }
    }

    override fun onResume() {
        super.onResume()

        // Results and delayed polls are dropped while paused, so polling is started again here
        // unless a load is already running.
        if (!loaderManager.hasRunningLoaders()) {
            loaderManager.restartLoader(0, arguments, loaderCallbacks)
        }
    }

    private fun updateCountUi() {
        // A null list counts as 0.
        countText?.text = (users?.size ?: 0).toString()
    }

    private val loaderCallbacks = object: PromiseLoaderCallbacks<ArrayList<UserTag>> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<ArrayList<UserTag>>> {
            // The promise fails with SignedOutException when there is no user session, and with
            // NullPointerException when the arguments lack a course.
            return createPromiseLoader(context, { loader ->
                args?.getParcelable<Course>(COURSE_TAG)?.let { course ->
                    loader.context.getDrateNixApp().userSession?.let {
                        it.promiseListUserGroupMembers(course.userGroupId)
                    } ?: promiseFail(SignedOutException())
                } ?: promiseFail(NullPointerException())
            })
        }

        override fun onLoadFinished(loader: Loader<Result<ArrayList<UserTag>>>, data: Result<ArrayList<UserTag>>?) {
            postOnUi {
                // Results that arrive after the dialog has paused are dropped, so a paused dialog
                // stops the polling cycle until onResume starts it again.
                if (!isResumed) {
                    return@postOnUi
                }
                data?.let {
                    // A canceled result is ignored and schedules no further poll.
                    if (it.cancelToken.isCanceled) {
                        return@postOnUi
                    }

                    it.exception?.let {
                        // Errors go to the app bus and end polling until the next onResume.
                        getDrateNixApp()?.busPost(ExceptionEvent(it))
                        return@postOnUi
                    }

                    users = it.value
                    updateCountUi()

                    // Reload the member list again after a delay.
                    if (!loaderManager.hasRunningLoaders()) {
                        postOnUiWithCancel({
                            if (isResumed && !loaderManager.hasRunningLoaders()) {
                                // this refers to the loaderCallbacks object, so the reload reuses
                                // the same callbacks.
                                loaderManager.restartLoader(0, arguments, this)
                            }
                        }, 5000)
                    }
                }
            }
        }

        // Nothing is taken from the loader, so users is kept on reset.
        override fun onLoaderReset(loader: Loader<Result<ArrayList<UserTag>>>) {
        }
    }

    companion object {
        /**
         * Unlike the other keys, COURSE_TAG is public.
         */
        val COURSE_TAG = createTag(this, "course")
        private val USER_GROUP_CODE_TAG = createTag(this, "user_group_code")

        private val USERS_TAG = createTag(this, "users")

        fun newInstance(course: Course, userGroupCode: String): ShowUserGroupCodeDialogFragment {
            return ShowUserGroupCodeDialogFragment().apply {
                // The bundle gets Course's class loader so the parcelable course can be
                // unmarshalled when it is read back.
                arguments = Bundle(Course::class.java.classLoader).apply {
                    putParcelable(COURSE_TAG, course)
                    putString(USER_GROUP_CODE_TAG, userGroupCode)
                }
            }
        }
    }
}
