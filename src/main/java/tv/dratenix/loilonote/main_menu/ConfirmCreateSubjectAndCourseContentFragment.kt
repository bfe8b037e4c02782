/*
 * Shows a confirmation page with the class name and subject name passed in through newInstance,
 * and an add button that opens CreateSubjectAndCourseDialogFragment as a child dialog. When that
 * dialog reports a created Course, a message dialog is shown with the course packed into its
 * transit bundle. When the message dialog is dismissed, the course is handed to the parent page
 * host, but only if that host is an AddCourseDialogFragment. Enter and exit animations are chosen
 * per transition, and closing this page also asks the host to reorder its page content.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * Both dialogs are shown on this fragment's childFragmentManager, and their results come back
 * through these two listener methods.
 */
class ConfirmCreateSubjectAndCourseContentFragment : Fragment(),
        CreateSubjectAndCourseDialogFragment.OnCompletedListener,
        MessageDialogFragment.OnDismissedListener {

    companion object {
        private val USER_GROUP_TAG = createTag("user_group")
        private val SUBJECT_NAME_TAG = createTag("subject_name")
        private val COURSE_TAG = createTag("course")

        fun newInstance(userGroup: UserGroupTag, subjectName: String): ConfirmCreateSubjectAndCourseContentFragment {
            val fragment = ConfirmCreateSubjectAndCourseContentFragment()
            // Building the Bundle with UserGroupTag's class loader lets the parcelable be
            // unmarshalled when onCreate reads it back.
            fragment.arguments = Bundle(UserGroupTag::class.java.classLoader).apply {
                putParcelable(USER_GROUP_TAG, userGroup)
                putString(SUBJECT_NAME_TAG, subjectName)
            }
            return fragment
        }
    }

    private var userGroup: UserGroupTag? = null
    private var subjectName: String? = null

    /**
     * This is null when the parent is not a PageHostFragment, so the reorder call and the course
     * hand-off below do nothing.
     */
    private val pageHostFragment: PageHostFragment?
        get() = parentFragment as? PageHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If an argument is missing, the field stays null, its label keeps its layout text, and
        // the add button returns without opening a dialog.
        userGroup = arguments?.getParcelable(USER_GROUP_TAG)
        subjectName = arguments?.getString(SUBJECT_NAME_TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_confirm_create_subject_and_course_content, container, false)

        userGroup?.let { userGroup ->
            (view.findViewById<View>(R.id.confirm_create_subject_and_course_content_class_name) as? TextView)?.let {
                it.text = userGroup.name
            }
        }

        subjectName?.let { subjectName ->
            (view.findViewById<View>(R.id.confirm_create_subject_and_course_content_subject_name) as? TextView)?.let {
                it.text = subjectName
            }
        }

        (view.findViewById<View>(R.id.confirm_create_subject_and_course_content_add_button) as? Button)?.let {
            it.setOnClickListener {
                // Taps are ignored unless the fragment is resumed and ClickBacklash.accept() also
                // returns true.
                if (isResumed && ClickBacklash.accept()) {
                    val userGroup = userGroup ?: return@setOnClickListener
                    val subjectName = subjectName ?: return@setOnClickListener
                    CreateSubjectAndCourseDialogFragment.newInstance(userGroup, subjectName)
                            .show(childFragmentManager, null)
                }
            }
        }

        return view
    }

    /**
     * For example, when a newer page opens over this one, this page gets fade_shift_out_left; when
     * that page closes again, this page returns with fade_shift_in_left.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return when (transit) {
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
                }
            }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
                } else {
                    // The host's page content is reordered when this page leaves on a close
                    // transition, before the slide-out animation is returned.
                    pageHostFragment?.adjustPageContentOrder()
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
                }
            }
            FragmentTransaction.TRANSIT_NONE -> {
                // An exit with no transition and no custom animation gets stable_short; every
                // other TRANSIT_NONE case uses the default.
                if (!enter && nextAnim == 0) {
                    AnimationUtils.loadAnimation(context, R.anim.stable_short)
                } else {
                    super.onCreateAnimation(transit, enter, nextAnim)
                }
            }
            else -> {
                super.onCreateAnimation(transit, enter, nextAnim)
            }
        }
    }

    /**
     * If the fragment has no context, no message is shown, so onMessageDialogDismissed never
     * receives this course.
     */
    override fun onCreateSubjectAndCourseCompleted(course: Course) {
        context?.let { context ->
            val bundle = Bundle(Course::class.java.classLoader).apply {
                putParcelable(COURSE_TAG, course)
            }
            // The message dialog carries the course in this bundle and hands it back as the
            // transit argument when it is dismissed.
            MessageDialogFragment.newInstance(context.getString(R.string.finish_add_course_message_format, course.userGroupName, course.subjectName), null, bundle)
                    .show(childFragmentManager, null)
        }
    }

    /**
     * The dismissal code is ignored; only a transit bundle that holds a course triggers the
     * hand-off, which also passes this page's userGroup.
     */
    override fun onMessageDialogDismissed(code: Int, transit: Bundle?) {
        transit?.getParcelable<Course>(COURSE_TAG)?.let { course ->
            (pageHostFragment as? AddCourseDialogFragment)?.onCourseAdded(course, userGroup)
        }
    }
}
