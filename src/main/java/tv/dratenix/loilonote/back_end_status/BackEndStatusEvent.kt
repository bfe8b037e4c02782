package tv.dratenix.loilonote.back_end_status

/**
 * The posted back end status changed event. Can be used to signal the display status to the back
 * end status monitor.
 */
class BackEndStatusEvent(
    val currentStatus: BackEndStatus,
    private val manager: BackEndStatusManager
) {

    /**
     * Reads and writes go through the manager, so every event shares one display status.
     */
    var displayStatus: BackEndStatus
        get() = manager.displayStatus
        set(value) {
            manager.displayStatus = value
        }
}
