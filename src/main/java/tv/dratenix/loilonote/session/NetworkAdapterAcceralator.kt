/*
 * Three things decide through syncState whether a background send loop runs: the network state,
 * the client state and a preference. The loop sends a datagram and then waits on
 * settingsChangedEvent for the short or long interval. The short-polling calls flip a flag and
 * signal that event, so the current wait ends early. reset only stores new settings, and a loop
 * that is already running keeps the settings it started with.
 */
package tv.dratenix.loilonote.session

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.promise.AutoResetEvent
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog

/**
 * Periodically sends small UDP packets while both the network and the client are available.
 */
class NetworkAdapterAcceralator(val prefs: ApplicationPreferences) {

    companion object {
        val defaultSettings = Settings()
        /**
         * A single thread for every instance, so a new loop waits in the queue until the cancelled
         * loop finishes its current wait and exits.
         */
        private val RUNNER = Executors.newSingleThreadExecutor()

        /**
         * A size of 0 gives an empty array and skips Random. For example, 1 gives one random byte.
         */
        internal fun createPacketBytes(bytes: Int): ByteArray {
            val data = ByteArray(bytes)
            if (data.isNotEmpty()) {
                Random().nextBytes(data)
            }
            return data
        }
    }

    private var canceller: Canceller? = null
    private val isRunning
        get() = canceller != null

    private var isNetworkAvailable = false
    private var isClientAvailable = false

    private var settings = defaultSettings
    internal val settingsChangedEvent = AutoResetEvent()
    internal val isShortPolling = AtomicBoolean()

    fun notifyNetworkState(isAvailable: Boolean) {
        // A repeated state with the same value is ignored, so the loop is not restarted.
        if (isNetworkAvailable == isAvailable) return

        isNetworkAvailable = isAvailable
        syncState()
    }

    fun notifyClientState(isAvailable: Boolean) {
        if (isClientAvailable == isAvailable) return

        isClientAvailable = isAvailable
        syncState()
    }

    fun syncState() {
        // Any unavailable state or the disabled preference stops the loop, and the loop starts
        // only when all three allow it.
        if (!isClientAvailable || !isNetworkAvailable) {
            return stop()
        }

        if (!prefs.isAppNotificationAcceralatorEnabled) {
            return stop()
        }

        if (!isRunning) {
            run(settings)
        }
    }

    fun reset(settings: Settings) {
        this.settings = settings
        syncState()
    }

    fun startShortPolling() {
        // The event is signalled only on a real change of mode, so repeated calls do not cut the
        // wait short again.
        if (!isShortPolling.getAndSet(true)) {
            this.settingsChangedEvent.set()
        }
    }

    fun endShortPolling() {
        if (isShortPolling.getAndSet(false)) {
            this.settingsChangedEvent.set()
        }
    }

    /**
     * By default this sends one byte every 1000 ms, or every 500 ms during short polling.
     */
    class Settings(val host: String = "10.255.255.254",
                   val port: Int = 61000,
                   val sendBytes: Int = 1,
                   val longPollIntervalMillis: Long = 1000L,
                   val shortPollIntervalMillis: Long = 500L)

    @Throws(IOException::class)
    internal fun udpPing(data: ByteArray, hostAddress: InetAddress, port: Int) {
        /**
         * Each packet uses a new socket, and use closes it even when send throws.
         */
        DatagramSocket().use { socket ->
            val packet = DatagramPacket(data, data.size, hostAddress, port)
            socket.send(packet)
        }
    }

    private fun run(settings: Settings) {
        // Any previous loop is cancelled before its canceller is replaced.
        canceller?.cancel()

        canceller = promiseWhen<Unit> { xparam ->
            defer {
                LoiLog.i("Started.")

                val data = createPacketBytes(settings.sendBytes)
                // The host is resolved once. If resolution fails, the promise ends with an
                // exception, which finish logs.
                val host = InetAddress.getByName(settings.host)

                while (!xparam.cancelToken.isCanceled) {
                    try {
                        udpPing(data, host, settings.port)
                    } catch (e: Exception) {
                        LoiLog.w("Error", e)
                    }

                    // The flag is read again on every pass, so a change of mode applies from the
                    // next wait.
                    if (isShortPolling.get()) {
                        settingsChangedEvent.await(
                                settings.shortPollIntervalMillis,
                                TimeUnit.MILLISECONDS
                        )
                    } else {
                        settingsChangedEvent.await(
                                settings.longPollIntervalMillis,
                                TimeUnit.MILLISECONDS
                        )
                    }
                }
            }
        }.finish { param ->
            LoiLog.i("Stopped.")

            val result = param.asResult()
            // Cancellation is the normal way to stop, so only exceptions that are not from
            // cancelling are logged.
            if (!result.cancelToken.isCanceled && result.exception != null) {
                LoiLog.d("Error", result.exception)
            }
        }.submitOn(RUNNER)
    }

    private fun stop() {
        canceller?.cancel()
        // Clearing this makes isRunning false, so the next syncState can start a fresh loop.
        canceller = null
    }
}
