/*
 * A shared progress callback for the inner collective standard send back that receives transfer
 * progress and discards it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

/*****************************************************************************************
 * CollectiveStandardSendBackInnerProgressSink
 *****************************************************************************************/

internal object CollectiveStandardSendBackInnerProgressSink : (Transfer<Progress>) -> Unit {
    /**
     * The empty body means progress is neither forwarded nor stored.
     */
    override fun invoke(it: Transfer<Progress>) { }
}
