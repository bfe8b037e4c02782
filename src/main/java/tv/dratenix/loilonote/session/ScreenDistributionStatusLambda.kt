/*
 * Merges a two-element result, a user list and a map of ready flags, into one
 * ScreenDistributionStatus keyed by user id. Listed users get their info, and ids found only in
 * the map get null info.
 */
package tv.dratenix.loilonote.session

import android.util.ArrayMap

import tv.dratenix.loilonote.model.ScreenReceiverReadyStatus
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.promise.SuccessParams

internal class ScreenDistributionStatusLambda(
    private val callback: ScreenDistributionStatusCallback,
    private val params: SuccessParams<Any?>
) : () -> ScreenDistributionStatus {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): ScreenDistributionStatus {
        // Index 0 must hold the users and index 1 the ready map. A shorter list throws.
        val users = (params.value as List<Any>)[0] as ArrayList<UserInfo>
        val readyStatuses = (params.value as List<Any>)[1] as ArrayMap<Long, Boolean>

        val receivers = ArrayMap<Long, ScreenReceiverReadyStatus>()
        users.forEach { user ->
            receivers[user.user.id] = ScreenReceiverReadyStatus(user.user.id, user, readyStatuses[user.user.id])
            // This removal changes the incoming map, so the next loop sees only unmatched ids. For
            // example, users {1,2} with map {2:true, 3:false} give 1→null flag, 2→true and 3→false
            // with no user.
            readyStatuses.remove(user.user.id)
        }
        // Ready statuses left over belong to users missing from the member list.
        readyStatuses.forEach { readyStatus ->
            receivers[readyStatus.key] = ScreenReceiverReadyStatus(readyStatus.key, null, readyStatus.value)
        }
        return ScreenDistributionStatus(callback.courseId, callback.screenSharingId, callback.session.signedInUser.user.userId, receivers)
    }
}
