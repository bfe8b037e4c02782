/*
 * Singleton dragging view flagged as the desktop; it equals any DesktopView.DraggingView whose
 * isDesktop is true.
 */
package tv.dratenix.loilonote.desktop

internal object DesktopDraggingView : DesktopView.DraggingView {
    override val isDesktop: Boolean = true

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other !is DesktopView.DraggingView) return false
        return other.isDesktop
    }
}
