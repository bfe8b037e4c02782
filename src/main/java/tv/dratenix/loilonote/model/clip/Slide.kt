/*
 * Keeps a selected clip and a flat list of clips, and answers index, lookup and edit calls against
 * that list. A constructor or refresh picks the current clip from the store, but only reload fills
 * the list by walking from the top of the selected clip's chain. Until reload runs, index queries
 * return -1. Id lookups go to the store, while every index refers to the loaded list. The previous
 * and next document top clips are stored as given.
 */
package tv.dratenix.loilonote.model.clip

import kotlin.math.min
import tv.dratenix.series.NodeUtils
import tv.dratenix.utils.Math2D

class Slide : Iterable<Clip> {
    private var store: ClipStore
    private val clips = arrayListOf<Clip>()
    var currentClip: Clip? = null
        private set

    var prevDocTopClip: Clip? = null
    var nextDocTopClip: Clip? = null

    constructor(
        store: ClipStore,
        initialClipIndex: Int,
        prevDocTopClip: Clip? = null,
        nextDocTopClip: Clip? = null
    ) {
        this.store = store
        currentClip = if (store.count > 0) {
            // Clamps the index into the store's range: with five clips, 7 picks store[4] and -2
            // picks store[0]. An empty store leaves no selection.
            store[Math2D.clamp(initialClipIndex, 0, store.count - 1)]
        } else {
            null
        }

        this.prevDocTopClip = prevDocTopClip
        this.nextDocTopClip = nextDocTopClip
    }

    constructor(
        store: ClipStore,
        initialClipId: String,
        prevDocTopClip: Clip? = null,
        nextDocTopClip: Clip? = null
    ) {
        this.store = store
        // An unknown id falls back to the store's first clip, or to no selection when the store is
        // empty.
        currentClip = store[initialClipId]
        if (currentClip == null && store.count > 0) {
            currentClip = store[0]
        }

        this.prevDocTopClip = prevDocTopClip
        this.nextDocTopClip = nextDocTopClip
    }

    /**
     * Searches the loaded list, so this is -1 when nothing is selected or when the selected clip
     * was not loaded.
     */
    val currentIndex: Int
        get() = currentClip?.let { clips.indexOf(it) } ?: -1

    /**
     * Uses the same selection rule as the index constructor; the loaded list keeps its old clips
     * until reload runs.
     */
    fun refresh(
        store: ClipStore,
        initialClipIndex: Int,
        prevDocTopClip: Clip? = null,
        nextDocTopClip: Clip? = null
    ) {
        this.store = store
        currentClip = if (store.count > 0) {
            store[Math2D.clamp(initialClipIndex, 0, store.count - 1)]
        } else {
            null
        }

        this.prevDocTopClip = prevDocTopClip
        this.nextDocTopClip = nextDocTopClip
    }

    /**
     * Rebuilds the list from the top node of the current clip's chain; with no selection the list
     * is left empty.
     */
    fun reload() {
        clips.clear()
        currentClip?.also { clip ->
            NodeUtils.getTop(clip).let {
                // The top node is cast to Clip, and a top that is not a Clip throws.
                it as Clip
                for (c in it.enumerateUntilEnd()) {
                    clips.add(c)
                }
            }
        }
    }

    fun findById(clipId: String?): Clip? {
        // Looks in the store, not the loaded list, so a clip can be found here while indexOfId
        // still returns -1.
        return clipId?.let { store[it] }
    }
    fun indexOfId(clipId: String?): Int {
        return findById(clipId)?.let {
            indexOf(it)
        } ?: -1
    }

    /**
     * A negative index clears the selection, and an index at or past size throws.
     */
    fun selectAt(index: Int) {
        if (index < 0) {
            currentClip = null
        } else {
            currentClip = clips[index]
        }
    }

    val hasPlayContents: Boolean
        get() = currentClip?.let {
            it.type == Clip.Type.VIDEO
                || it.type == Clip.Type.AUDIO
                || it.gadgets.hasNarrationAsset
                || clips.size > 1
        } ?: false

    val size: Int get() = clips.size

    /**
     * Returns null instead of throwing when the index is outside the loaded list.
     */
    operator fun get(index: Int): Clip? {
        return if (index in clips.indices) {
            clips[index]
        } else {
            null
        }
    }

    fun indexOf(element: Clip?): Int {
        return element?.let { clips.indexOf(it) } ?: -1
    }

    override fun iterator() = clips.iterator()

    /**
     * Changes only the loaded list; the store and the selection stay as they were.
     */
    fun addClip(to: Int, newClip: Clip) {
        clips.add(to, newClip)
    }

    fun addClipAll(to: Int, newClips: List<Clip>) {
        clips.addAll(to, newClips)
    }

    fun removeClip(clip: Clip) {
        // Reads the old position before removal, so the selection can fall back to it.
        val currentIndex = currentIndex
        clips.remove(clip)
        if (currentClip == clip) {
            currentClip = null
        }
        // Keep a selection at the previous position, clamped to the new last clip
        if (currentClip == null && clips.size > 0 && currentIndex >= 0) {
            // For example, removing the selected clip at index 4 of five leaves four clips, and
            // min(4, 3) selects index 3.
            val n = min(currentIndex, clips.size - 1)
            currentClip = clips[n]
        }
    }
}
