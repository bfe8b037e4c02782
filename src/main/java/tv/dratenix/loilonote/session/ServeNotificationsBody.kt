/*
 * Runs the notification loop as one deferred: ServeNotificationsRepeatBlock runs pass after pass,
 * and after each pass the until block reads that pass's result to decide whether to stop. The
 * session's notification status is set to DISCONNECTED after every pass and again in the watch
 * callback, which also ends short polling.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.NotificationStatus
import tv.dratenix.promise.AutoResetEvent
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ExponentialBackoff

/**
 * Repeats ServeNotificationsRepeatBlock as one promise chain and ends it only on cancellation; every
 * other outcome restarts the loop.
 */
internal class ServeNotificationsBody(
        val session: UserSessionCore,
        val courseSubscriptions: CourseSubscriptions,
        val networkAdapterAcceralator: NetworkAdapterAcceralator,
        val onOfflineEvent: AutoResetEvent
) : (WhenParams) -> Deferred<Unit>
{
    override fun invoke(it: WhenParams) = promiseRepeat(ServeNotificationsRepeatBlock(this))
            .until { params ->
                defer {
                    val index = params.index
                    // This runs before any branch, so every finished pass, canceled or not, leaves
                    // the status DISCONNECTED.
                    session.notificationStatus = NotificationStatus.DISCONNECTED
                    val result = params.asResult()
                    when {
                        // Check if canceled.
                        result.cancelToken.isCanceled -> {
                            LoiLog.w("Canceled.")
                            true
                        }

                        // Check exception.
                        result.exception != null -> {
                            LoiLog.e("Error occurred in loop.", result.exception)
                            // When offline, the loop restarts at once without touching index, so
                            // only errors seen while online advance the backoff step.
                            when {
                                // No need to wait.
                                !session.networkStatus.isOnline -> false

                                // Sleep with exponential backoff before retrying.
                                else -> {
                                    // getAndIncrement passes the current count and then advances
                                    // it, and min caps it at 4, so the steps run 0, 1, 2, 3, 4, 4,
                                    // and so on.
                                    ExponentialBackoff.sleep(Math.min(index.getAndIncrement(), 4))
                                    false
                                }
                            }
                        }

                        // Shouldn't reach.
                        else -> {
                            // A pass that ends with no cancellation and no exception also restarts
                            // the loop.
                            LoiLog.w("Unexpected flow.")
                            false
                        }
                    }
                }
            }
            .watch {
                LoiLog.d("End of notification thread.")
                session.notificationStatus = NotificationStatus.DISCONNECTED

                // Stop short polling.
                networkAdapterAcceralator.endShortPolling()
            }
            .get(it)

}
