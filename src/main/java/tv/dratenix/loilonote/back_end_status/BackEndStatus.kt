package tv.dratenix.loilonote.back_end_status

/**
 * The possible states of back end connectivity.
 */
enum class BackEndStatus {
    /**
     * Also used when the notification status has no matching back end state.
     */
    NONE,           // Could not identify any other states

    // There is no network, so no further states need to be provided.
    OFFLINE,

    // Notification system
    DISCONNECTED,
    /**
     * These mirror NotificationStatus values one to one.
     */
    CONNECTING,
    CONNECTED,
    SUBSCRIBING,
    SUBSCRIBED,
}
