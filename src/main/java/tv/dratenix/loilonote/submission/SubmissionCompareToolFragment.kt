/*
 * Shows the submission comparison toolbar and passes its button clicks to whichever host
 * implements InteractionListener, checking the parent fragment first and then the activity.
 * onCreateView keeps the screen sharing button and the sync count view for later updates and wires
 * up four click handlers. onStart tells the host the tool has started. The host then drives the
 * sharing state and the readiness count through the three public methods, which do nothing while
 * the views are still null.
 */
package tv.dratenix.loilonote.submission

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.ui.ManualToggleButton
import tv.dratenix.loilonote.ui.SyncCountView

class SubmissionCompareToolFragment : Fragment() {

  /**
   * Callbacks the host must implement to receive the tool's events; if neither the parent fragment
   * nor the activity implements it, every event is dropped without error.
   */
  interface InteractionListener {
    fun onSubmissionCompareToolStarted()
    fun onSubmissionCompareToolExitButtonClicked()
    fun onSubmissionCompareToolLaserPointerButtonClicked()
    fun onSubmissionCompareToolEditButtonClicked()
    fun onSubmissionCompareToolScreenSharingButtonClicked()
  }

  /**
   * Held from onCreateView so the show and hide methods can update it later; stays null if the
   * found view is not a SyncCountView.
   */
  private var screenSharingSyncCount: SyncCountView? = null
  private var screenSharingButton: ManualToggleButton? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_submission_compare_tool, container, false)

    screenSharingSyncCount = view?.findViewById<View>(R.id.submission_compare_tool_screen_sharing_sync_count) as? SyncCountView
    screenSharingButton = view?.findViewById<View>(R.id.submission_compare_tool_screen_sharing_button) as? ManualToggleButton

    // A null anywhere in the chain from app to user counts as not a teacher, and then the button
    // keeps the visibility given by the layout.
    val signedInUser = getDrateNixApp(this)?.userSession?.signedInUser?.user
    val isTeacher = signedInUser?.isTeacher ?: false

    // Only teachers get the screen sharing button
    if (isTeacher)
      screenSharingButton?.visibility = View.VISIBLE

    view?.findViewById<View>(R.id.submission_compare_tool_exit_button)
        ?.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View?) {
            // Clicks that arrive while the fragment is not resumed are ignored, so the host never
            // gets events from a paused or stopped tool.
            if (this@SubmissionCompareToolFragment.isResumed) {
              (parentFragment as? InteractionListener
                  ?: activity as? InteractionListener)?.onSubmissionCompareToolExitButtonClicked()
            }
          }
        })

    view?.findViewById<View>(R.id.submission_compare_tool_laser_pointer_button)
        ?.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View?) {
            if (this@SubmissionCompareToolFragment.isResumed) {
              (parentFragment as? InteractionListener
                  ?: activity as? InteractionListener)?.onSubmissionCompareToolLaserPointerButtonClicked()
            }
          }
        })

    view?.findViewById<View>(R.id.submission_compare_tool_edit_button)
        ?.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View?) {
            if (this@SubmissionCompareToolFragment.isResumed) {
              (parentFragment as? InteractionListener
                  ?: activity as? InteractionListener)?.onSubmissionCompareToolEditButtonClicked()
            }
          }
        })

    screenSharingButton?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        if (this@SubmissionCompareToolFragment.isResumed) {
          (parentFragment as? InteractionListener
              ?: activity as? InteractionListener)?.onSubmissionCompareToolScreenSharingButtonClicked()
        }
      }
    })

    return view
  }

  /**
   * Runs on every start, not only the first, so the host is told again each time the fragment is
   * started.
   */
  override fun onStart() {
    super.onStart()

    (parentFragment as? InteractionListener
        ?: activity as? InteractionListener)?.onSubmissionCompareToolStarted()
  }

  // 画面共有の状態設定
  fun setScreenSharing(isScreenSharing: Boolean) {
    screenSharingButton?.isChecked = isScreenSharing
  }

  /**
   * The count is set before the view is shown, so it never appears with the previous numbers, e.g.
   * 3 ready of 25 receivers.
   */
  fun showScreenSharingSyncCount(readied: Int, receivers: Int) {
    screenSharingSyncCount?.setCount(readied, receivers)
    screenSharingSyncCount?.visibility = View.VISIBLE
  }

  fun hideScreenSharingSyncCount() {
    screenSharingSyncCount?.visibility = View.GONE
    // Clears the last numbers once the view is hidden.
    screenSharingSyncCount?.setCount(0, 0)
  }

}
