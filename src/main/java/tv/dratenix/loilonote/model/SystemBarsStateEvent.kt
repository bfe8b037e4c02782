/*
 * Event announcing a new system bars state, with a shared delay constant.
 */
package tv.dratenix.loilonote.model

class SystemBarsStateEvent(val state: SystemBarsState) {
    companion object {
        val UI_ANIMATION_DELAY: Long = 300
    }
}
