/*
 * Callbacks for a side menu starting, with a requested width, and stopping.
 */
package tv.dratenix.loilonote.core

interface SideMenuInteractionListener {
    fun onSideMenuStarted(requestWidth: Int)
    fun onSideMenuStopped()
}
