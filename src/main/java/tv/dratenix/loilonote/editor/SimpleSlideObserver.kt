package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.model.clip.Clip

/**
 * A SlideObserver that ignores every change, so an observer overrides only the ones it needs.
 */
open class SimpleSlideObserver : SlideObserver {
    /**
     * Every method is empty, so a subclass need not call super when overriding.
     */
    override fun onSlideChanged() {}
    override fun onClipAdded(index: Int, clip: Clip) {}
    override fun onClipsAdded(index: Int, clips: List<Clip>) {}
    override fun onClipRemoved(clip: Clip) {}
    override fun onCurrentClipChanged(index: Int, currentClip: Clip?) {}
}
