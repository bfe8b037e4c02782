/*
 * Wraps the platform TimePickerDialog in a fragment. newInstance stores the starting hour and
 * minute as arguments, and onCreateDialog reads them back. The fragment itself receives the chosen
 * time and passes it to the parent fragment or else the activity.
 */
package tv.dratenix.loilonote.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import android.text.format.DateFormat
import android.widget.TimePicker
import tv.dratenix.loilonote.createTag

class TimePickerDialogFragment : AppCompatDialogFragment(), TimePickerDialog.OnTimeSetListener {
  interface OnTimeSetListener {
    fun onTimePickerTimeSet(hourOfDay: Int, minute: Int)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // requireNotNull throws IllegalArgumentException if the fragment was created without
    // newInstance. hourOfDay is on a 0–23 scale, so a stored 13 opens at one in the afternoon.
    val hourOfDay = requireNotNull(this.arguments).getInt(HOUR_OF_DAY_TAG)
    val minute = requireNotNull(this.arguments).getInt(MINUTE_TAG)
    // The clock face follows the device's 24-hour setting, while the hour handed back stays on the
    // 0–23 scale either way.
    return TimePickerDialog(
      activity, this,
      hourOfDay, minute,
      DateFormat.is24HourFormat(activity)
    )
  }

  /** implements for TimePickerDialog.OnTimeSetListener */
  override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
    // The parent fragment is asked first; with no implementer the chosen time is dropped.
    val listener = parentFragment as? OnTimeSetListener ?: activity as? OnTimeSetListener
    listener?.onTimePickerTimeSet(hourOfDay, minute)
  }

  companion object {
    fun newInstance(hourOfDay: Int, minute: Int): TimePickerDialogFragment {
      val fragment = TimePickerDialogFragment()
      val args = Bundle()
      args.putInt(HOUR_OF_DAY_TAG, hourOfDay)
      args.putInt(MINUTE_TAG, minute)
      fragment.arguments = args
      return fragment
    }

    // Arguments

    private val HOUR_OF_DAY_TAG = createTag(TimePickerDialogFragment.Companion, "hour_of_day")
    private val MINUTE_TAG = createTag(TimePickerDialogFragment.Companion, "minute")
  }
}
