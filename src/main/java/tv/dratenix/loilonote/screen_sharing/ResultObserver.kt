/*
 * Watches for a DocumentClips load result and posts each non-null update through postOnUi as a
 * ResultUiTask, so the fragment handles it there; null updates are dropped.
 */
package tv.dratenix.loilonote.screen_sharing

import android.arch.lifecycle.Observer
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

internal class ResultObserver(
        val fragment: FullscreenReceiverPageFragment)
    : Observer<Result<DocumentClips>> {

    override fun onChanged(result: Result<DocumentClips>?) {
        if (result == null) {
            return
        }
        postOnUi(ResultUiTask(this, result))
    }
}
