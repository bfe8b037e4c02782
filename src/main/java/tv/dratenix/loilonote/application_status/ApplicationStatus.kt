package tv.dratenix.loilonote.application_status

/**
 * A basic interface for application ApplicationStatusMonitor.
 */
interface ApplicationStatus {
    /**
     * True while the app is in the foreground, as last evaluated by the monitor.
     */
    val isActive: Boolean
}
