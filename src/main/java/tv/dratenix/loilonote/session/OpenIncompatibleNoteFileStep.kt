package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.updateNoteLastAccessTime
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.SuccessParams

/**
 * Turns a downloaded incompatible note file into clips; assets not yet uploaded are resolved by
 * OpenIncompatibleNoteFileAssetResolver against the server of params.
 */
internal class OpenIncompatibleNoteFileStep(
        private val core: UserSessionCore,
        val params: SuccessParams<NoteFile<NoteTag, File>>
) : () -> NoteFile<NoteTag, ArrayList<Clip>> {
    override fun invoke(): NoteFile<NoteTag, ArrayList<Clip>> {
        val result = params.value
        // A missing body fails the step with NoteFileNotFoundException rather than a read error.
        if (!result.body.exists()) {
            throw NoteFileNotFoundException("Note file was not found.")
        }

        val clips = NoteSerializer.deserializeNoteBody(core.context, false, false, result.body)
        // One database connection serves the access time update and every asset lookup, and is
        // closed afterwards.
        Database.open().use {
            it.updateNoteLastAccessTime(result.tag.localId)
            for (clip in clips) {
                // Each resolver gets the whole clip list, not only the clip it came from.
                clip.listAssets(OpenIncompatibleNoteFileAssetResolver(it, this, result, clips))
            }
        }

        // The last argument is the save_incompatible_note_as_different_name text, looked up in the
        // core's context.
        return NoteFile(
                result.server, result.author, result.tag, clips,
                core.context.getString(R.string.save_incompatible_note_as_different_name)
        )
    }
}
