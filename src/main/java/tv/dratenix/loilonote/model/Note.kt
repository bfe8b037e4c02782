/*
 * Describes an openable note that stores clips, saves either at once or through a promise, and
 * holds pending clips apart from its main clips.
 */
package tv.dratenix.loilonote.model

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ClipStore
import tv.dratenix.promise.Promise
import tv.dratenix.utils.CollectionObserver

interface Note : ClipStore {
    val course: Course?
    val id: Long
    val title: String
    val isOpened: Boolean
    fun promiseSaveImmediate(): Promise<Unit>
    fun saveImmediate()

    fun add(clip: Clip)
    fun remove(clip: Clip)
    fun addAll(clips: Collection<Clip>)
    fun clear()

    fun registerObserver(observer: Note.Observer)
    fun unregisterObserver(observer: Note.Observer)

    val hasPendingClips: Boolean
    fun putPendingClips(clips: Collection<Clip>)
    fun popPendingClips(): Collection<Clip>?

    interface Observer : CollectionObserver<Clip> {
        fun onNoteOpened(note: Note)
        fun onNoteClosed(note: Note)

        fun onPendingClipsAdded(note: Note)
    }
}
