/*
 * Runs a block only when BuildConfig.DEBUG is true, with the lambda inlined.
 */
package tv.dratenix.loilonote.util

import tv.dratenix.loilonote.BuildConfig

inline fun ifDebug(process: () -> Unit) {
  if (BuildConfig.DEBUG) {
    process()
  }
}
