package tv.dratenix.loilonote.core

import android.view.KeyEvent

/**
 * A fragment that owns the activity's key dispatch gets each key event first; returning true
 * consumes it.
 */
interface DispatchKeyListener {
    /**
     * Returning false leaves the event unconsumed.
     */
    fun onDispatchKeyEvent(ev: KeyEvent): Boolean
}
