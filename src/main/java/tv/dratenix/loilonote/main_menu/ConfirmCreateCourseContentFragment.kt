/*
 * Confirmation page for adding a course: it shows the class and subject passed in through its
 * arguments and lists the subject's existing courses. The add button opens
 * CreateCourseDialogFragment as a child. When that dialog reports completion, a
 * MessageDialogFragment is shown carrying the new Course in its transit bundle. When the message
 * is dismissed, the course is handed to the parent AddCourseDialogFragment along with the user
 * group. Animations are chosen per transition, and a closing exit also asks the host page to
 * reorder its content.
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
import tv.dratenix.loilonote.session.MySubject
import tv.dratenix.loilonote.util.ClickBacklash

class ConfirmCreateCourseContentFragment : Fragment(), CreateCourseDialogFragment.OnCompletedListener, MessageDialogFragment.OnDismissedListener {
  companion object {
    private val USER_GROUP_TAG = createTag("user_group")
    private val MY_SUBJECT_TAG = createTag("my_subject")

    private val COURSE_TAG = createTag("course")

    /**
     * Both values travel as parcelables in the arguments; the bundle's class loader is set so
     * onCreate can unparcel them.
     */
    fun newInstance(userGroup: UserGroupTag, mySubject: MySubject): ConfirmCreateCourseContentFragment {
      val fragment = ConfirmCreateCourseContentFragment()
      val bundle = Bundle(UserGroupTag::class.java.classLoader).apply {
        putParcelable(USER_GROUP_TAG, userGroup)
        putParcelable(MY_SUBJECT_TAG, mySubject)
      }
      fragment.arguments = bundle
      return fragment
    }
  }

  /**
   * Looked up on each access; it is null when the parent is not a PageHostFragment, and then calls
   * through it are skipped.
   */
  private val pageHostFragment: PageHostFragment?
    get() = parentFragment as? PageHostFragment

  private var userGroup: UserGroupTag? = null

  private var mySubject: MySubject? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Either value may be null if the arguments lack it, which leaves the matching views at their
    // layout defaults and makes the add button do nothing.
    userGroup = arguments?.getParcelable(USER_GROUP_TAG)
    mySubject = arguments?.getParcelable(MY_SUBJECT_TAG)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_confirm_create_course_content, container, false).apply {
      userGroup?.let { userGroup ->
        (findViewById<View>(R.id.confirm_create_course_content_class_name) as? TextView)?.apply {
          text = userGroup.name
        }
      }

      mySubject?.let { mySubject ->
        (findViewById<View>(R.id.confirm_create_course_content_subject_name) as? TextView)?.apply {
          text = mySubject.subject.name
        }

        val courseLabel = findViewById<View>(R.id.confirm_create_course_content_courses_label) as? TextView
        val courses = findViewById<View>(R.id.confirm_create_course_content_courses) as? TextView
        // With no existing courses, both the label and the list are hidden; otherwise each course
        // becomes one line of user group name and subject name.
        if (mySubject.courses.isNotEmpty()) {
          courseLabel?.visibility = View.VISIBLE
          courses?.visibility = View.VISIBLE

          courses?.text = mySubject.courses.joinToString(separator = "\n", prefix = "· ") { course ->
            "${course.userGroupName} ${course.subjectName}"
          }
        } else {
          courseLabel?.visibility = View.GONE
          courses?.visibility = View.GONE
        }
      }

      (findViewById<View>(R.id.confirm_create_course_content_add_button) as? Button)?.setOnClickListener {
        // Clicks are ignored unless the fragment is resumed and ClickBacklash.accept() lets this
        // one through.
        if (!isResumed || !ClickBacklash.accept()) {
          return@setOnClickListener
        }

        val userGroup = userGroup ?: return@setOnClickListener
        val mySubject = mySubject ?: return@setOnClickListener

        CreateCourseDialogFragment.newInstance(userGroup, mySubject.subject).show(childFragmentManager, null)
      }
    }
  }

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
          // Runs when this page closes, before its slide-out animation is loaded.
          pageHostFragment?.adjustPageContentOrder()
          AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
        }
      }
      // An exit with no transition and no custom animation still gets the short stable animation
      // instead of the default.
      FragmentTransaction.TRANSIT_NONE -> { if (!enter && nextAnim == 0) {
        AnimationUtils.loadAnimation(context, R.anim.stable_short)
      } else {
        super.onCreateAnimation(transit, enter, nextAnim)
      } }
      else -> super.onCreateAnimation(transit, enter, nextAnim)
    }
  }

  override fun onCreateCourseCompleted(course: Course) {
    val bundle = Bundle(Course::class.java.classLoader)
    // If the fragment has no context, no message is shown and the course never reaches
    // onMessageDialogDismissed.
    context?.getString(R.string.finish_add_course_message_format, course.userGroupName, course.subjectName)?.let { message ->
      bundle.putParcelable(COURSE_TAG, course)
      MessageDialogFragment.newInstance(message, null, bundle).show(childFragmentManager, null)
    }
  }

  override fun onMessageDialogDismissed(code: Int, transit: Bundle?) {
    // The dismissal code is not checked, so any dismissal forwards the course. Nothing happens
    // unless the parent is an AddCourseDialogFragment, and userGroup may be null.
    transit?.getParcelable<Course>(COURSE_TAG)?.let { course ->
      (pageHostFragment as? AddCourseDialogFragment)?.onCourseAdded(course, userGroup)
    }
  }
}
