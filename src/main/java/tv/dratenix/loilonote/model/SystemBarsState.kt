/*
 * Enumerates the display modes that the system bars can be put in.
 */
package tv.dratenix.loilonote.model

enum class SystemBarsState {
    NORMAL,
    FULLSCREEN,
    FULLSCREEN_LAYOUT_HIDE_NAVIGATION,
    HIDDEN
}
