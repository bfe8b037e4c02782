package tv.dratenix.loilonote.editor

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import tv.dratenix.loilonote.ui.ManualToggleButton

/**
 * One ink width of the draw palette: a ManualToggleButton that the palette checks for the width in
 * use.
 */
class InkWidthManualToggleButton : ManualToggleButton
{
  constructor( context: Context? ) : super( context )
  constructor( context: Context?, attrs: AttributeSet? ) : super( context, attrs )
  constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int ) : super( context, attrs, defStyleAttr )
  // The four-argument View constructor exists only from API 21, so this one must not be called on
  // older devices.
  @TargetApi(21) constructor( context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int ) : super( context, attrs, defStyleAttr, defStyleRes )
}
