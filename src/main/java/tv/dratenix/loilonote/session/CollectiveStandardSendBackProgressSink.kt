/*
 * A shared progress callback for the collective standard send back that takes transfer progress
 * and ignores it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

/*****************************************************************************************
 * CollectiveStandardSendBackProgressSink
 *****************************************************************************************/

internal object CollectiveStandardSendBackProgressSink : (Transfer<Progress>) -> Unit {
    /**
     * The empty body means progress is neither forwarded nor stored.
     */
    override fun invoke(it: Transfer<Progress>) { }
}
