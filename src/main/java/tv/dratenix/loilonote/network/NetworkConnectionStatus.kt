/*
 * Read-only view of connectivity: current flags, a check that throws when offline, and blocking
 * waits for a connection.
 */
package tv.dratenix.loilonote.network

import java.util.concurrent.TimeUnit

interface NetworkConnectionStatus {
    val isOnline: Boolean
    val isWifi: Boolean
    fun ensureOnline()
    fun awaitOnline()
    @Throws(InterruptedException::class)
    fun awaitOnline(timeout: Long, timeUnit: TimeUnit): Boolean
}
