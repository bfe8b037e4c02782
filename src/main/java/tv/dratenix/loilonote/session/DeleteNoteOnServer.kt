/*
 * Sends the server request that deletes one note, using its remote id and the session token, and
 * turns the body-less response into a deferred bound to the caller's params.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.napis.deleteNote
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseNoBody

internal class DeleteNoteOnServer(private val note: NoteTag) :
    (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseNoBody> {
    override fun invoke(param: SuccessParams<HttpClientAndToken>): Deferred<ResponseNoBody> {
        return param.value.client.deleteNote(
            param.value.token,
            note.remoteId,
        ).noBody().promise().get(param)
    }
}
