/*
 * Shows a confirmation page for joining another teacher's subject, filled from a user group and a
 * subject passed in the fragment arguments. onCreate reads those arguments into fields, and
 * onCreateView then uses them to fill the labels. The join button opens a
 * JoinToSubjectDialogFragment as a child dialog. When onJoinToSubjectCompleted receives the
 * resulting courses, it picks the one for this user group and shows a MessageDialogFragment
 * carrying that course in a bundle. When that dialog is dismissed, the course is read back and
 * passed to the parent fragment if the parent is an AddCourseDialogFragment.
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
import tv.dratenix.loilonote.session.OtherTeachersSubject
import tv.dratenix.loilonote.util.ClickBacklash

class ConfirmJoinToSubjectContentFragment: Fragment(), JoinToSubjectDialogFragment.OnCompletedListener,
        MessageDialogFragment.OnDismissedListener {

    companion object {
        private val USER_GROUP_TAG = createTag("user_group")
        private val OTHER_TEACHER_SUBJECT_TAG = createTag("other_teacher_subject")
        private val COURSE_TAG = createTag("course")

        /**
         * The bundle gets the model's class loader so the parcelables can be unmarshalled again
         * when onCreate reads them under the same tags.
         */
        fun newInstance(userGroup: UserGroupTag, otherTeacherSubject: OtherTeachersSubject): ConfirmJoinToSubjectContentFragment {
            val fragment = ConfirmJoinToSubjectContentFragment()
            val args = Bundle(UserGroupTag::class.java.classLoader)
            args.putParcelable(USER_GROUP_TAG, userGroup)
            args.putParcelable(OTHER_TEACHER_SUBJECT_TAG, otherTeacherSubject)
            fragment.arguments = args

            return fragment
        }
    }

    private var userGroup: UserGroupTag? = null
    private var otherTeacherSubject: OtherTeachersSubject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments both fields stay null, so the labels keep their layout text and the
        // join button does nothing.
        userGroup = arguments?.getParcelable(USER_GROUP_TAG)
        otherTeacherSubject = arguments?.getParcelable(OTHER_TEACHER_SUBJECT_TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_confirm_join_to_subject_content, container, false)

        userGroup?.let { userGroup ->
            (view.findViewById<View>(R.id.confirm_join_to_subject_content_class_name) as? TextView)?.text = userGroup.name
        }

        otherTeacherSubject?.let { otherTeacherSubject ->
            (view.findViewById<View>(R.id.confirm_join_to_subject_content_subject_name) as? TextView)?.text =
                        otherTeacherSubject.subject.name

            val coursesLabel = view.findViewById<View>(R.id.confirm_join_to_subject_content_courses_label) as? TextView
            val courses = view.findViewById<View>(R.id.confirm_join_to_subject_content_courses) as? TextView
            // The prefix is added once to the joined string, not to each line: courses (1-A, Math)
            // and (1-B, Math) give "· 1-A Math\n1-B Math".
            if (otherTeacherSubject.courses.isNotEmpty()) {
                coursesLabel?.visibility = View.VISIBLE
                courses?.visibility = View.VISIBLE
                courses?.text = otherTeacherSubject.courses.joinToString(
                        separator = "\n",
                        prefix = "· ") { course ->
                    "${course.userGroupName} ${course.subjectName}"
                }
            } else {
                coursesLabel?.visibility = View.GONE
                courses?.visibility = View.GONE
            }
        }

        (view.findViewById<View>(R.id.confirm_join_to_subject_content_join_button) as? Button)?.setOnClickListener {
            // A click counts only while the fragment is resumed and ClickBacklash.accept() returns
            // true; the dialog is shown on childFragmentManager, making it a child of this
            // fragment.
            if (this.isResumed && ClickBacklash.accept()) {
                otherTeacherSubject?.let {
                    val dialog = JoinToSubjectDialogFragment.newInstance(it.subject)
                    dialog.show(childFragmentManager, null)
                }
            }
        }

        return view
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Opening slides this page in from the right while the page below fades and shifts left;
        // closing reverses this.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
            } else {
                return AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
            } else {
                // The parent's page order is adjusted before the exit animation is loaded, and
                // only when this page is leaving on a close transition.
                pageHostFragment?.adjustPageContentOrder()

                return AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
            }
        } else if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
            return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * Only the first course whose userGroupId equals this user group's id is used; if none
     * matches, or userGroup is null, no message is shown.
     */
    override fun onJoinToSubjectCompleted(courses: List<Course>) {
        userGroup?.let {
            val targetCourse = courses.find { course -> course.userGroupId == it.id } ?: return

            context?.let { context ->
                val args = Bundle(Course::class.java.classLoader)
                args.putParcelable(COURSE_TAG, targetCourse)

                val message = context.getString(R.string.finish_join_to_subject_message_format,
                        targetCourse.userGroupName, targetCourse.subjectName)
                val dialog = MessageDialogFragment.newInstance(message, transit = args)
                dialog.show(childFragmentManager, null)
            }
        }
    }

    /**
     * The dismissal code is ignored; extras without a course, or a parent that is not an
     * AddCourseDialogFragment, make this a no-op.
     */
    override fun onMessageDialogDismissed(code: Int, extras: Bundle?) {
        extras?.let { extras ->
            val course = extras.getParcelable<Course>(COURSE_TAG) ?: return

            (pageHostFragment as? AddCourseDialogFragment)?.onCourseAdded(course, userGroup)
        }
    }

    /**
     * Null when the parent fragment is not a PageHostFragment, which turns the calls made through
     * it into no-ops.
     */
    val pageHostFragment: PageHostFragment?
        get() {
            return parentFragment as? PageHostFragment
        }
}
