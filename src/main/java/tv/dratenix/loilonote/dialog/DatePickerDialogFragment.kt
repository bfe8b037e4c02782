/*
 * Wraps the platform DatePickerDialog in a fragment. newInstance stores the initial year, month
 * and day as arguments, and onCreateDialog reads them back. The fragment itself receives the
 * picked date and forwards it to the parent fragment or else the activity.
 */
package tv.dratenix.loilonote.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import android.widget.DatePicker
import tv.dratenix.loilonote.createTag

class DatePickerDialogFragment : AppCompatDialogFragment(), DatePickerDialog.OnDateSetListener {
  interface OnDateSetListener {
    fun onDatePickerDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // requireNotNull throws IllegalArgumentException when the fragment was not built through
    // newInstance. The month follows DatePickerDialog, which counts from 0, so a stored 11 opens
    // on the last month of the year.
    val year = requireNotNull(this.arguments).getInt(YEAR_TAG)
    val month = requireNotNull(this.arguments).getInt(MONTH_TAG)
    val day = requireNotNull(this.arguments).getInt(DAY_TAG)

    return DatePickerDialog(requireContext(), this, year, month, day)
  }

  /** implements for DatePickerDialog.OnDateSetListener */
  override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
    // The parent fragment is asked first; with no implementer the chosen date is dropped.
    val listener = parentFragment as? OnDateSetListener ?: activity as? OnDateSetListener
    listener?.onDatePickerDateSet(year, monthOfYear, dayOfMonth)
  }

  companion object {
    fun newInstance(year: Int, month: Int, day: Int): DatePickerDialogFragment {
      val fragment = DatePickerDialogFragment()

      val args = Bundle()

      args.putInt(YEAR_TAG, year)
      args.putInt(MONTH_TAG, month)
      args.putInt(DAY_TAG, day)

      fragment.arguments = args
      return fragment
    }

    // Arguments

    private val YEAR_TAG = createTag(DatePickerDialogFragment.Companion, "year")
    private val MONTH_TAG = createTag(DatePickerDialogFragment.Companion, "month")
    private val DAY_TAG = createTag(DatePickerDialogFragment.Companion, "day")
  }
}
