/*
 * Watches for connectivity changes and, on each one, calls the app's checkNetworkConnectionStatus,
 * leaving the actual reading of the network state to that call. start picks a
 * NetworkCallback-based monitor on API 24 and above and a CONNECTIVITY_ACTION broadcast receiver
 * below that. Both register in their constructor and unregister in stop(), so the caller must keep
 * the returned monitor and call stop() once to release the registration.
 */
package tv.dratenix.loilonote.network

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.support.LoiLog

class NetworkConnectivityMonitorCompat {
    companion object {
        fun start(context: Context): NetworkConnectivityMonitor {
            return when {
                // The application context is passed so the registration is not tied to the
                // lifetime of the context the caller handed in.
                Build.VERSION.SDK_INT >= 24 ->
                    CallbackNetworkConnectivityMonitor(context.applicationContext)
                else ->
                    BroadcastNetworkConnectivityMonitor(context.applicationContext)
            }
        }
    }

    class BroadcastNetworkConnectivityMonitor
    constructor(private val context: Context) : NetworkConnectivityMonitor {
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                LoiLog.d("CONNECTIVITY_CHANGE onReceived.")
                // The receiver's context may be null, in which case the change is ignored.
                context?.getDrateNixApp()?.checkNetworkConnectionStatus()
            }
        }

        init {
            @Suppress("DEPRECATION")
            context.registerReceiver(
                    receiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }

        override fun stop() {
            context.unregisterReceiver(receiver)
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class CallbackNetworkConnectivityMonitor
    constructor(private val context: Context) : NetworkConnectivityMonitor {
        private val callback = object : ConnectivityManager.NetworkCallback() {
            // Only availability and loss trigger a recheck; capability or link-property changes do
            // not.
            override fun onAvailable(network: Network?) {
                LoiLog.d("NetworkCallback onAvailable")
                context.getDrateNixApp().checkNetworkConnectionStatus()
            }

            override fun onLost(network: Network?) {
                LoiLog.d("NetworkCallback onLost")
                context.getDrateNixApp().checkNetworkConnectionStatus()
            }
        }

        init {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder().apply {
                // Limits the callbacks to unrestricted networks.
                addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            }.build()
            manager.registerNetworkCallback(request, callback)
        }

        override fun stop() {
            with(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager) {
                unregisterNetworkCallback(callback)
            }
        }

    }
}
