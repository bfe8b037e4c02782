package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.model.clip.Clip

/**
 * Told by a SlideHost when its slide, its clips or its current clip change.
 */
interface SlideObserver {
    fun onSlideChanged()
    fun onClipAdded(index: Int, clip: Clip)
    fun onClipsAdded(index: Int, clips: List<Clip>)
    fun onClipRemoved(clip: Clip)
    /**
     * currentClip may be null, so observers must handle a slide with no current clip.
     */
    fun onCurrentClipChanged(index: Int, currentClip: Clip?)
}
