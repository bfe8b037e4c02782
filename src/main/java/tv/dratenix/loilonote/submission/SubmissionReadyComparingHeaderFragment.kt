/*
 * Header for the submission comparison mode, with three buttons for toggling selection, cancelling
 * and starting the comparison, each forwarding its click to an InteractionListener. The listener
 * is the parent fragment when it implements the interface, otherwise the hosting activity, looked
 * up again on each event. Clicks are forwarded only while the fragment is resumed, and
 * onStart/onStop tell the listener the header started or stopped. Selection state comes back in
 * through updateUi.
 */
package tv.dratenix.loilonote.submission

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.ui.ManualToggleButton

class SubmissionReadyComparingHeaderFragment : Fragment() {
  /**
   * Nullable because the views exist only after onCreateView; an earlier updateUi call does
   * nothing.
   */
  private var toggleSelectButton: ManualToggleButton? = null
  private var cancelCompareButton: Button? = null
  private var startCompareButton: Button? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_submission_ready_comparing_header, container, false)

    toggleSelectButton = view?.findViewById(R.id.submission_ready_comparing_header_toggle_select) as? ManualToggleButton
    cancelCompareButton = view?.findViewById(R.id.submission_ready_comparing_header_cancel_compare_button) as? Button
    startCompareButton = view?.findViewById(R.id.submission_ready_comparing_header_start_compare_button) as? Button

    toggleSelectButton?.setOnClickListener {
      // Clicks arriving while the fragment is not resumed are dropped.
      if (isResumed) {
        (parentFragment as? InteractionListener ?: activity as? InteractionListener)?.onSubmissionComparingHeaderToggleSelection()
      }
    }

    cancelCompareButton?.setOnClickListener {
      if (isResumed) {
        (parentFragment as? InteractionListener ?: activity as? InteractionListener)?.onSubmissionComparingHeaderCancelButtonClicked()
      }
    }

    startCompareButton?.setOnClickListener {
      if (isResumed) {
        (parentFragment as? InteractionListener ?: activity as? InteractionListener)?.onSubmissionComparingHeaderStartCompareButtonClicked()
      }
    }

    return view
  }

  override fun onStart() {
    super.onStart()

    (parentFragment as? InteractionListener ?: activity as? InteractionListener)?.onSubmissionComparingHeaderStarted()
  }

  override fun onStop() {
    super.onStop()

    (parentFragment as? InteractionListener ?: activity as? InteractionListener)?.onSubmissionComparingHeaderStopped()
  }

  /**
   * Start is enabled when anything is selected, and the toggle is checked only when everything is;
   * the toggle's click handler here only notifies the listener.
   */
  fun updateUi(isSelectedAny: Boolean, isSelectedAll: Boolean) {
    startCompareButton?.isEnabled = isSelectedAny
    toggleSelectButton?.isChecked = isSelectedAll
  }

  /**
   * Started and Stopped follow the fragment's onStart and onStop; the other three follow button
   * clicks made while resumed.
   */
  interface InteractionListener {
    fun onSubmissionComparingHeaderToggleSelection()
    fun onSubmissionComparingHeaderCancelButtonClicked()
    fun onSubmissionComparingHeaderStartCompareButtonClicked()
    fun onSubmissionComparingHeaderStarted()
    fun onSubmissionComparingHeaderStopped()
  }
}
