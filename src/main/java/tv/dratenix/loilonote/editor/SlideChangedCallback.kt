/*
 * Calls onSlideChanged on the observer it receives, whose parameter is named print.
 */
package tv.dratenix.loilonote.editor

internal class SlideChangedCallback : (SlideObserver) -> Unit {
    override fun invoke(print: SlideObserver) {
        print.onSlideChanged()
    }
}
