/*
 * Starts the server-delete pass for the signed-in user. It reads the notes marked for deletion for
 * this server and remote user, then runs a promise for-each over them bound to the caller's
 * params.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.listDeletingNotes
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.promiseForEach

internal class DeleteServerNotesWhen(val core: UserSessionCore) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(param: WhenParams): Deferred<Unit> {
        val serverId = this.core.signedInUser.token.server.id
        val remoteUserId = this.core.signedInUser.user.userId
        // The database connection is closed before any delete request is issued.
        val list = Database.open().use { conn ->
            conn.listDeletingNotes(serverId, remoteUserId)
        }
        return promiseForEach(
            list,
            DeleteServerNotesForEach(this),
        ).get(param)
    }
}
