/*
 * Bus event carrying the connection status object whose online or Wi-Fi state changed.
 */
package tv.dratenix.loilonote.network

class NetworkConnectEvent(val status: NetworkConnectionStatus)
