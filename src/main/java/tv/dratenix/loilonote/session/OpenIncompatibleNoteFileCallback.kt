/*
 * Opens a note whose body format is not compatible by reading its clips from the body file,
 * recording the access time in the database and filling in assets that were never uploaded from
 * the local index. It then repackages the note with the clip list and a message asking the user to
 * save it under a different name. The work runs inside defer, so the not-found error and any
 * deserialization error thrown here end the chain as failures.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.resolveAsset
import tv.dratenix.loilonote.db2.updateNoteLastAccessTime
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

class OpenIncompatibleNoteFileCallback(
        private val core: UserSessionCore
) : SuccessCallback<NoteFile<NoteTag, File>, NoteFile<NoteTag, ArrayList<Clip>>> {

    override fun run(params: SuccessParams<NoteFile<NoteTag, File>>): Deferred<NoteFile<NoteTag, ArrayList<Clip>>> = defer {
        val result = params.value
        if (!result.body.exists()) {
            throw NoteFileNotFoundException("Note file was not found.")
        }

        val clips = NoteSerializer.deserializeNoteBody(core.context, false, false, result.body)
        Database.open().use {
            it.updateNoteLastAccessTime(result.tag.localId)
            // With no clips there is nothing to resolve, so only the access-time update is kept.
            if (clips.count() <= 0) return@use
            for (clip in clips) {
                clip.listAssets { asset ->
                    // Assets not yet uploaded are resolved against the local index
                    if (asset.remoteId == null) {
                        asset.apply(it.resolveAsset(result.server.id, asset))
                    }
                }
            }
        }

        NoteFile(
                result.server, result.author, result.tag, clips,
                core.context.getString(R.string.save_incompatible_note_as_different_name)
        )
    }

}
