/*
 * Computes retry waits of 2^exponent seconds and blocks the calling thread for that long, so
 * exponent 0 gives 1 s and exponent 3 gives 8 s.
 */
package tv.dratenix.utils;

import java.util.concurrent.TimeUnit;

public final class ExponentialBackoff {

    public static void sleep(int exponent) throws InterruptedException {
        long seconds = getIntervalSeconds(exponent);
        TimeUnit.SECONDS.sleep(seconds);
    }

    public static long getIntervalSeconds(int exponent) {
        return Math.round(Math.pow(2, exponent));
    }

    private ExponentialBackoff() { }

}
