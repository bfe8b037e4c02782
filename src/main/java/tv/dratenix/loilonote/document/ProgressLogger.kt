/*
 * Logs each progress emission at debug level, and a null emission logs null as the current value.
 */
package tv.dratenix.loilonote.document

import android.arch.lifecycle.Observer
import tv.dratenix.promise.Progress
import tv.dratenix.support.LoiLog

object ProgressLogger : Observer<Progress> {
    override fun onChanged(progress: Progress?) {
        LoiLog.d("Progress = ${progress?.current} / 1000")
    }
}
