/*
 * A single stateless instance that, when invoked, tells a SlideObserver the slide changed.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.editor.SlideObserver

object SlideChangedNotifier : (SlideObserver) -> Unit {
    override fun invoke(observer: SlideObserver) {
        observer.onSlideChanged()
    }
}
