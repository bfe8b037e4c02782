/*
 * A shared progress callback for the collective quick send back that accepts transfer progress and
 * drops it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

/*****************************************************************************************
 * CollectiveQuickSendBackProgressSink
 *****************************************************************************************/

internal object CollectiveQuickSendBackProgressSink : (Transfer<Progress>) -> Unit {
    /**
     * The empty body means nothing is forwarded or stored.
     */
    override fun invoke(it: Transfer<Progress>) { }
}
