/*
 * Links a note tag and its body to the server and author it belongs to, plus an optional message.
 * from builds the version whose body is the note's local data file.
 */
package tv.dratenix.loilonote.session

import android.content.Context

import java.io.File

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.napis.ServerIdentity

/**
 * Both type parameters are out, so a NoteFile of a specific tag and File can be used where a wider
 * NoteTag and body type is expected.
 */
class NoteFile<out TTag : NoteTag, out TBody>(
        val server: ServerIdentity,
        val author: UserTag,
        val tag: TTag,
        val body: TBody,
        val message: String = ""
) {

    companion object {
        fun <TTag : NoteTag> from(context: Context,
                                  signedInUser: SignedInUser,
                                  tag: TTag,
                                  message: String = ""): NoteFile<TTag, File> {
            val server = signedInUser.token.server
            val author = signedInUser.user.toTag()
            // The path comes from the server id, the author id and the tag's local id.
            val dataFile = LocalFileManager.getNoteDataFile(context, server.id, author.id, tag.localId)
            return NoteFile(server, author, tag, dataFile, message)
        }
    }

}
