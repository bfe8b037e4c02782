/*
 * A Preference whose summary is never limited to a few lines, so long texts such as license files
 * show in full.
 */
package tv.dratenix.loilonote.preferences

import android.content.Context
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.TextView

class LongSummaryPreference : Preference {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        // The base binding runs first, then the summary TextView is looked up and its line limit
        // lifted; a null holder or a non-TextView leaves the row unchanged.
        val summaryTextView = holder?.run { findViewById(android.R.id.summary) } as? TextView
        summaryTextView?.maxLines = Int.MAX_VALUE
    }
}
