/*
 * Success callback that keeps only the note tag from a NoteFile and hands it on as an
 * already-successful deferred through deferSuccess.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess

private object NewestNoteTagCallback : SuccessCallback<NoteFile<NoteTag, File>, NoteTag> {
    override fun run(params: SuccessParams<NoteFile<NoteTag, File>>): Deferred<NoteTag> {
        val value = params.value
        return value.tag.deferSuccess()
    }
}
