/*
 * Plugs DownloadRetryAttempt into an until-loop; each pass defers a new attempt that reads this
 * callback's core and maxRetries.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.UntilCallback
import tv.dratenix.promise.UntilParams
import tv.dratenix.promise.kotlin.defer

internal class DownloadRetryCallback<T>(
        val core: UserSessionCore,
        val maxRetries: Int
) : UntilCallback {
    override fun run(params: UntilParams) = defer(DownloadRetryAttempt(this, params))
}
