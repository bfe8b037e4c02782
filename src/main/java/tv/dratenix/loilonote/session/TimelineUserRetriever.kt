/*
 * Per-element step of TimelineSharedCallback's loop: it fetches the user for one id and passes the
 * result to TimelineUserCallback together with the loop's accumulator list.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams

internal class TimelineUserRetriever(val outer: TimelineSharedCallback) :
        (ForEachParams<Long, ArrayList<UserTag>>) -> Deferred<ForEachOp> {

    override fun invoke(params: ForEachParams<Long, ArrayList<UserTag>>)
            : Deferred<ForEachOp> {
        // core is reached through outer.outer.parent, and params also acts as the cancel state for
        // the lookup.
        return outer.outer.parent.core.promiseRetrieveUser(params.value)
                .succeeded(TimelineUserCallback(this, params.operand))
                .get(params)
    }

}
