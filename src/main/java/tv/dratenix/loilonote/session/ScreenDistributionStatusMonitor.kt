/*
 * Keeps a ScreenDistributionStatus for one course and screen-sharing id current. load fetches the
 * user status list and the screen-sharing ready map together on a shared scheduler, merges them
 * into one per-user map and publishes it through onStatusChanged on the UI thread. Bus events that
 * arrive while a load is running mark the state dirty, so the repeat loop fetches again instead of
 * finishing. Once a matching load has finished, events go straight to the status object. unload
 * unregisters from the bus and clears the status.
 */
package tv.dratenix.loilonote.session

import android.util.ArrayMap
import com.squareup.otto.Subscribe
import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.loilonote.model.ScreenReceiverReadyStatus
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserStatusChangedEvent
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhenAll
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

class ScreenDistributionStatusMonitor(val core: UserSessionCore) {
    companion object {
        /**
         * Held in the companion, so loads from every monitor instance are submitted to this same
         * scheduler.
         */
        private val STATUS_LOADER = Scheduler(1)
    }

    /**
     * Makes register and unregister happen at most once each, and lets the event handlers ignore
     * events that arrive after unload.
     */
    private var isSubscribed: Boolean = false
    private var loadingHandle: LoadingHandle? = null
    /**
     * Set by user or ready events that arrive while a load is running; the until step reads it and
     * fetches again rather than finishing.
     */
    private var isDirtyStatus: Boolean = false

    /**
     * Gets false after each fetched result and on unload, and otherwise passes on the flag from
     * the status's own change callback.
     */
    var onStatusChanged: ((Boolean) -> Unit)? = null
    var status: ScreenDistributionStatus? = null
        private set

    private fun subscribe() {
        if (isSubscribed)
            return
        isSubscribed = true
        core.bus.register(this)
    }

    private fun unsubscribe() {
        if (!isSubscribed)
            return
        isSubscribed = false
        core.bus.unregister(this)
    }

    /**
     * LoadingHandle.cancel does nothing once the load has finished, so for a completed load this
     * only drops the handle.
     */
    private fun cancelLoad() = runOnUi {
        loadingHandle?.cancel()
        loadingHandle = null
    }

    fun load(courseId:Long, screenSharingId: String) = runOnUi {
        subscribe()
        if (loadingHandle != null) {
            // A load is kept only if it is clean, uses the same ids, and is either still running
            // or finished with a status for those same ids. For example, a finished handle for
            // course 7 whose status still holds course 5 is cancelled and started again.
            if (isDirtyStatus || loadingHandle?.courseId != courseId || loadingHandle?.screenSharingId != screenSharingId) {
                //  Status do not match with loading handle
                cancelLoad()
            } else if (loadingHandle?.isFinished != true) {
                //  Loading
                return@runOnUi
            } else if (status?.courseId != loadingHandle?.courseId || status?.screenSharingId != loadingHandle?.screenSharingId) {
                //  Loading is finished but loaded status do not match with loading handle
                cancelLoad()
            } else {
                //  Already loaded
                return@runOnUi
            }
        }

        // Cleared before the fetch starts, so only events that arrive after this point cause a
        // refetch.
        isDirtyStatus = false
        val canceller = promiseRepeat {
            // Both results are widened to Any so promiseWhenAll can join them; index 0 holds the
            // users and index 1 the ready map, matching the argument order.
            val userStatus = core.promiseListUserStatus(courseId, true).succeeded { defer<Any> { it.value } }
            val readyStatus = core.promiseListScreenSharingReadyStatus(courseId, screenSharingId).succeeded { defer<Any> { it.value } }
            promiseWhenAll(userStatus, readyStatus)
                    .succeeded {
                        defer {
                            val users = it.value[0] as ArrayList<UserInfo>
                            val ready = it.value[1] as ArrayMap<Long, Boolean>
                            val userSet = ArrayMap<Long, ScreenReceiverReadyStatus>()
                            for (user in users) {
                                // The ready value is null for a user with no entry in the ready
                                // map.
                                userSet[user.user.id] = ScreenReceiverReadyStatus(user.user.id, user, ready[user.user.id])
                                // Removing matched ids leaves only ready entries for users who are
                                // missing from the status list.
                                ready.remove(user.user.id)
                            }
                            for (leavedUser in ready) {
                                userSet[leavedUser.key] = ScreenReceiverReadyStatus(leavedUser.key, null, leavedUser.value)
                            }
                            ScreenDistributionStatus(courseId, screenSharingId, core.signedInUser.user.userId, userSet)
                        }
                    }.get(it)
        }.until {
            callOnUi {
                // Returning true stops promiseRepeat and returning false runs the fetch body
                // again.
                val result = it.asResult()
                //  Canceled loading stops repeating
                if (result.cancelToken.isCanceled) {
                    return@callOnUi true
                }
                val exception = result.exception
                if (exception != null) {
                    // If an event came in during the fetch, the error is dropped and the fetch is
                    // retried.
                    if (isDirtyStatus) {
                        LoiLog.w("Status notified at loading. Retry.(Ignore exception.)", exception)
                        isDirtyStatus = false
                        false
                    } else {
                        // A clean failure marks the load finished and stops, and finish then posts
                        // the exception to the bus.
                        loadingHandle?.isFinished = true
                        true
                    }
                } else {
                    val value = result.value as ScreenDistributionStatus?
                    status?.onStatusChanged = null
                    status = value
                    status?.onStatusChanged = { isChanged -> onStatusChanged?.invoke(isChanged) }
                    // Listeners hear about every fetched result, even when a retry follows it.
                    onStatusChanged?.invoke(false)
                    if (isDirtyStatus) {
                        LoiLog.d("Status notified at loading. Retry.")
                        isDirtyStatus = false
                        false
                    } else {
                        loadingHandle?.isFinished = true
                        true
                    }
                }
            }
        }.finish {
            runOnUi {
                val result = it.asResult()
                // A cancelled load posts nothing, even if it failed.
                if (!result.cancelToken.isCanceled) {
                    val exception = result.exception
                    if (exception != null) {
                        core.bus.post(exception)
                    }
                }
            }
        }.submitOn(STATUS_LOADER)
        // Records the ids this load is for, which load and the event handlers compare against
        // status.
        loadingHandle = LoadingHandle(courseId, screenSharingId, canceller)
    }

    fun reload() = runOnUi {
        // Uses the handle's ids first and falls back to the loaded status; with neither, reload
        // only cancels and does not load.
        var courseId = loadingHandle?.courseId
        var screenSharingId = loadingHandle?.screenSharingId
        if (courseId == null || screenSharingId == null) {
            courseId = status?.courseId
            screenSharingId = status?.screenSharingId
        }
        isDirtyStatus = false
        cancelLoad()
        if (courseId != null && screenSharingId != null)
            load(courseId, screenSharingId)
    }

    /**
     * Unlike load and reload, unload runs on the calling thread rather than through runOnUi.
     */
    fun unload() {
        unsubscribe()
        isDirtyStatus = false
        cancelLoad()
        status?.onStatusChanged = null
        status = null

        onStatusChanged?.invoke(false)
    }

    private class LoadingHandle(val courseId: Long, val screenSharingId: String, private val canceller: Canceller) {
        var isFinished: Boolean = false

        fun cancel() {
            if (isFinished)
                return
            canceller.cancel()
        }
    }

    @Subscribe fun onCourseInfoEvent(event: CourseInfoEvent) = runOnUi {
        if (!isSubscribed)
            return@runOnUi
        if (event.action == CourseInfoEvent.Action.LOAD) {
            reload()
        }
    }

    /**
     * While a load is running the event only sets the dirty flag. A finished load whose status ids
     * differ triggers a reload. Otherwise the event is applied to the current status.
     */
    @Subscribe fun onUserStatusChangedEvent(event: UserStatusChangedEvent) = runOnUi {
        if (!isSubscribed)
            return@runOnUi
        if (loadingHandle != null) {
            if (loadingHandle?.isFinished != true) {
                isDirtyStatus = true
                return@runOnUi
            } else if (status?.courseId != loadingHandle?.courseId || status?.screenSharingId != loadingHandle?.screenSharingId) {
                reload()
                return@runOnUi
            }
        }
        status?.handleUserStatusChanged(event)
    }
    /**
     * Follows the same rules as user status events, but for screen-sharing ready changes.
     */
    @Subscribe fun onScreenSharingReadyEvent(event: ScreenSharingReadyEvent) = runOnUi {
        if (!isSubscribed)
            return@runOnUi
        if (loadingHandle != null) {
            if (loadingHandle?.isFinished != true) {
                isDirtyStatus = true
                return@runOnUi
            } else if (status?.courseId != loadingHandle?.courseId || status?.screenSharingId != loadingHandle?.screenSharingId) {
                reload()
                return@runOnUi
            }
        }
        status?.handleScreenSharingReadyStatusChanged(event)
    }
}
