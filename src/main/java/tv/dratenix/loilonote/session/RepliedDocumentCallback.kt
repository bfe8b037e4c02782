/*
 * Success callback that passes the previous value on through defer after casting it to
 * RepliedDocument. A value of any other type fails the cast.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineReplyEntry.RepliedDocument
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal object RepliedDocumentCallback : SuccessCallback<Any?, Any?> {
    override fun run(params: SuccessParams<Any?>) = defer {
        params.value as RepliedDocument
    }
}
