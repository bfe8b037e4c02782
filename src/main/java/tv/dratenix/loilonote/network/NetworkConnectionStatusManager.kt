/*
 * Tracks whether the device is online and on Wi-Fi, and lets threads block until it is online.
 * checkStatus asks the system ConnectivityManager for the active network, updates the Wi-Fi flag,
 * then sets or resets a manual-reset event whose signaled state is the online flag. A
 * NetworkConnectEvent is posted on the bus when set() or reset() of that event returns true, or,
 * while online, when the Wi-Fi flag flipped.
 */
package tv.dratenix.loilonote.network

import android.content.Context
import android.net.ConnectivityManager
import com.squareup.otto.Bus
import tv.dratenix.promise.ManualResetEvent
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.NetworkOfflineException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class NetworkConnectionStatusManager(
        val bus: Bus
) : NetworkConnectionStatus {
    /**
     * Starts unsignaled, so the manager reports offline and awaitOnline blocks until a checkStatus
     * call finds a connected network.
     */
    private val onlineEvent = ManualResetEvent(false)

    private val _isWifi = AtomicBoolean()

    override val isOnline: Boolean
        get() = onlineEvent.isSignaled

    override val isWifi: Boolean
        get() = _isWifi.get()

    override fun ensureOnline() {
        if (!isOnline) {
            throw NetworkOfflineException("You are not connected to a network.")
        }
    }

    override fun awaitOnline() {
        onlineEvent.await()
    }

    @Throws(InterruptedException::class)
    override fun awaitOnline(timeout: Long, timeUnit: TimeUnit): Boolean {
        return onlineEvent.await(timeout, timeUnit)
    }

    private fun notifyOnline(wifiChanged: Boolean) {
        if (onlineEvent.set() || wifiChanged) {
            LoiLog.i("Network is online.")
            bus.post(NetworkConnectEvent(this))
        }
    }

    private fun notifyOffline() {
        if (onlineEvent.reset()) {
            LoiLog.i("Network is offline.")
            bus.post(NetworkConnectEvent(this))
        }
    }

    fun checkStatus(context: Context) {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let {
            val networkInfo = it.activeNetworkInfo

            if (networkInfo != null && networkInfo.isConnected) {
                // True when the connection switched between Wi-Fi and another network type
                val wifiChanged: Boolean = if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    LoiLog.d("Network type = WIFI")
                    // getAndSet returns the previous value, so wifiChanged is true only when the
                    // flag went from false to true.
                    !_isWifi.getAndSet(true)
                } else {
                    LoiLog.d("Network type = Mobile(${networkInfo.type})")
                    // Here a previous true means Wi-Fi was just left, which also counts as a
                    // change.
                    _isWifi.getAndSet(false)
                }
                notifyOnline(wifiChanged)
            } else {
                _isWifi.set(false)
                notifyOffline()
            }

        }
    }

}
