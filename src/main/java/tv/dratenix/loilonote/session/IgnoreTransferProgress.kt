/*
 * A no-op progress callback for callers that ignore transfer updates.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

internal val IgnoreTransferProgress: (Transfer<Progress>) -> Unit = { }
