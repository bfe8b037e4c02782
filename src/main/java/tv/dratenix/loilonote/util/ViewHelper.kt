/*
 * Private helpers that find a view by id and cast it to the requested type.
 */
package tv.dratenix.loilonote.util

import android.app.Activity
import android.support.annotation.IdRes
import android.view.View

private inline fun <reified T> View.findViewAs(@IdRes byId: Int): T {
    // Since T is reified, the cast is checked at runtime, and a view of the wrong type throws.
    return findViewById<View>(byId) as T
}

private inline fun <reified T> Activity.findViewAs(@IdRes byId: Int): T {
    return findViewById<View>(byId) as T
}
