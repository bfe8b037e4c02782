/*
 * Recovers from a failed user lookup by logging a warning with the exception and succeeding with a
 * UserTag built from the author id alone.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.support.LoiLog

/*****************************************************************************************
 * FetchAuthorFailCallback
 *****************************************************************************************/

internal class FetchAuthorFailCallback<TOut>(private val authorId: Long) : FailCallback<UserTag> {
    override fun run(params: FailParams<UserTag>): Deferred<UserTag> {
        LoiLog.w("Failed to retrieve user($authorId)", params.exception)
        // Returning success means the failure does not propagate, and later steps still receive a
        // tag carrying the right id.
        return deferSuccess(UserTag(authorId))
    }
}
