/*
 * Provides the startup hook that onCreate calls with the application as context.
 */
package tv.dratenix.loilonote

import android.content.Context

object FabricExtension {
    fun installIfNeeded(context: Context) {
    }
}
