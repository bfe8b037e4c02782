/*
 * Success callback that reduces a downloaded NoteFile to its note tag, producing the tag through
 * defer instead of passing the file on.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

private object EnsureNoteFileTagCallback : SuccessCallback<NoteFile<NoteTag, File>, NoteTag> {
    override fun run(params: SuccessParams<NoteFile<NoteTag, File>>): Deferred<NoteTag> {
        return defer { params.value.tag }
    }
}
