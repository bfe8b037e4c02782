/*
 * A singleton LiveData observer that logs each non-null Progress's current value through LoiLog.d
 * and ignores null updates.
 */
package tv.dratenix.loilonote.screen_sharing

import android.arch.lifecycle.Observer
import tv.dratenix.promise.Progress
import tv.dratenix.support.LoiLog

internal object ProgressLogObserver : Observer<Progress> {

    override fun onChanged(progress: Progress?) {
        if (progress == null) {
            return
        }
        LoiLog.d("Progress = " + progress.current + " / 1000")
    }
}
