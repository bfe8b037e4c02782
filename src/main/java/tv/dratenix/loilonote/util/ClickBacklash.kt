/*
 * Process-wide throttle that accepts at most one call per 500 ms.
 */
package tv.dratenix.loilonote.util

object ClickBacklash {
    private var INTERVAL_MILLIS = 500.toLong()

    private var prevTimeMillis = 0.toLong()

    /**
     * Rejected calls leave prevTimeMillis unchanged, and the first call passes because
     * prevTimeMillis starts at 0.
     */
    fun accept(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()

        if (currentTimeMillis - prevTimeMillis < INTERVAL_MILLIS) {
            return false
        }

        prevTimeMillis = currentTimeMillis
        return true
    }
}
