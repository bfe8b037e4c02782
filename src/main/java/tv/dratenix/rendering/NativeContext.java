/*
 * Loads the loilorender native library once, when the class initializes; calling prepare forces
 * that load.
 */
package tv.dratenix.rendering;

import tv.dratenix.support.LoiLog;

public class NativeContext {
    static {
        System.loadLibrary("loilorender");
        LoiLog.i("loilorender loaded.");
    }

    /**
     * dummy function to initialize.
     */
    public static void prepare() {
    }
}
