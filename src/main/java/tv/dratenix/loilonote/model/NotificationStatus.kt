/*
 * Notification connection state values, as carried by NotificationStatusEvent.
 */
package tv.dratenix.loilonote.model

enum class NotificationStatus {
    NO_SESSION,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    SUBSCRIBING,
    SUBSCRIBED;
}
