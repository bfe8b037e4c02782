/*
 * Event object holding one immutable NotificationStatus value.
 */
package tv.dratenix.loilonote.model

class NotificationStatusEvent(val status: NotificationStatus)
