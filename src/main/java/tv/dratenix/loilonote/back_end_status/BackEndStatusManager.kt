/*
 * Combines the online flag and the notification status into one BackEndStatus, and posts a
 * BackEndStatusEvent on the Otto bus only when that combined value changes. Both update methods
 * store their own input, recompute from both stored inputs through getBackEndStatus, and compare
 * the result with currentStatus. Each event carries this manager, so a subscriber can write
 * displayStatus back through it.
 */
package tv.dratenix.loilonote.back_end_status

import com.squareup.otto.Bus
import tv.dratenix.loilonote.model.NotificationStatus
import tv.dratenix.support.LoiLog

/**
 * The manager for the current back end connectivity status, and whether it should be displayed.
 */
class BackEndStatusManager(private val bus: Bus) {

    /**
     * Starts as NO_SESSION, which has no branch in getBackEndStatus and so maps to NONE while
     * online.
     */
    private var notificationStatus = NotificationStatus.NO_SESSION
    private var isOnline: Boolean = false

    var currentStatus = BackEndStatus.NONE
        private set

    /**
     * Written by subscribers through BackEndStatusEvent.displayStatus; this class never reads it.
     */
    var displayStatus = BackEndStatus.NONE

    private fun getBackEndStatus(
        isOnline: Boolean,
        notificationStatus: NotificationStatus
    ): BackEndStatus {
        // Offline wins over any notification state, e.g. isOnline=false with SUBSCRIBED gives
        // OFFLINE.
        if (!isOnline)
            return BackEndStatus.OFFLINE

        return when (notificationStatus) {
            NotificationStatus.DISCONNECTED -> BackEndStatus.DISCONNECTED
            NotificationStatus.CONNECTING -> BackEndStatus.CONNECTING
            NotificationStatus.CONNECTED -> BackEndStatus.CONNECTED
            NotificationStatus.SUBSCRIBING -> BackEndStatus.SUBSCRIBING
            NotificationStatus.SUBSCRIBED -> BackEndStatus.SUBSCRIBED
            else -> BackEndStatus.NONE
        }
    }

    /**
     * Handle the update online event.
     */
    fun updateOnlineStatus(isOnline: Boolean) {
        LoiLog.d("Enter. isOnline=$isOnline")

        this.isOnline = isOnline

        val backEndStatus = getBackEndStatus(this.isOnline, this.notificationStatus)

        // Repeated input is dropped here, e.g. going offline again while already OFFLINE posts
        // nothing.
        if (backEndStatus == currentStatus) {
            LoiLog.d("Status not changed. backEndStatus=$backEndStatus")
            return
        }

        currentStatus = backEndStatus

        LoiLog.d("Posting. backEndStatus=$backEndStatus")
        bus.post(BackEndStatusEvent(currentStatus, this))
        LoiLog.d("Leave.")
    }

    /**
     * Handle the update notified status event.
     */
    fun updateNotificationStatus(notificationStatus: NotificationStatus) {
        LoiLog.d("Enter. notificationStatus=$notificationStatus")

        this.notificationStatus = notificationStatus

        val backEndStatus = getBackEndStatus(this.isOnline, this.notificationStatus)

        if (backEndStatus == currentStatus) {
            LoiLog.d("Status not changed. backEndStatus=$backEndStatus")
            return
        }

        currentStatus = backEndStatus

        LoiLog.d("Posting. backEndStatus=$backEndStatus")
        bus.post(BackEndStatusEvent(currentStatus, this))
        LoiLog.d("Leave.")
    }
}
