/*
 * A ToggleButton whose click runs listeners without changing its checked state; the state changes
 * only through other calls, such as setChecked or a direct toggle.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.widget.ToggleButton

open class ManualToggleButton : ToggleButton
{
  constructor( context: Context? ) : super( context )
  constructor( context: Context?, attrs: AttributeSet? ) : super( context, attrs )
  constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int ) : super( context, attrs, defStyleAttr )
  @TargetApi(21) constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int ) : super( context, attrs, defStyleAttr, defStyleRes )

  private var isToggleSuspended = false

  override fun toggle()
  {
    if( isToggleSuspended )
      return

    super.toggle()
  }

  // A click does not toggle the state; it only notifies listeners.
  override fun performClick(): Boolean
  {
    // The flag turns the toggle that the base performClick calls into a no-op; finally clears it
    // even if a listener throws.
    isToggleSuspended = true

    try
    {
      return super.performClick()
    }
    finally
    {
      isToggleSuspended = false
    }
  }
}
