package tv.dratenix.loilonote.application_status

/**
 * The "is application foreground?" changed event.
 */
class ApplicationStatusEvent(val status: ApplicationStatus)
