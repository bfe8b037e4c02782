/*
 * Handle for a started connectivity monitor, which stop() unregisters.
 */
package tv.dratenix.loilonote.network

interface NetworkConnectivityMonitor {
    fun stop()
}
