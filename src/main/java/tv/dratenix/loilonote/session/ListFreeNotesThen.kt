/*
 * Fetches the user's notes through FreeNotesLister and writes them into the local database in one
 * transaction, passing 0 where ListNotesThen passes a course id. The success callback runs inside
 * defer. Its writes sit between beginUpdateNotes and endUpdateNotes. listCachedNotes is read only
 * after the connection closes, and only if some database call returned true.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.beginUpdateNotes
import tv.dratenix.loilonote.db2.createOrUpdateNote
import tv.dratenix.loilonote.db2.endUpdateNotes
import tv.dratenix.loilonote.db2.removeNoteBy
import tv.dratenix.loilonote.db2.updateLocalNoteOrder
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.ThenCallback
import tv.dratenix.promise.ThenParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.ResponseJsonArray
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal class ListFreeNotesThen(
		private val core: UserSessionCore,
		private val progress: (Transfer<List<NoteTag>>) -> Unit)
: ThenCallback<Unit, Unit> {
	override fun run(params: ThenParams<Unit>): Deferred<Unit> {
		return core.promiseRunUserFunction(FreeNotesLister())
				.succeeded(SuccessCallback { ret: SuccessParams<ResponseJsonArray> -> defer {
					var changed = false
					val serverId = core.signedInUser.token.server.id
					val userId = core.signedInUser.user.userId
					Database.open().use { conn -> Connection.Transaction(conn.orma).use { transaction -> try {
						conn.beginUpdateNotes(serverId, userId, 0)
						// Counts kept notes only. Skipped and deleted entries leave it unchanged,
						// so entries A, deleted B, C get orders 0 and 1, and updateLocalNoteOrder
						// receives 2.
						var idx = 0L
						for (e in ret.value.body) {
							val obj = e.safeAsJsonObject() ?: continue
							val id = obj.getNamedLong("id", 0)
							if (id == 0L) continue
							if (obj.getNamedBoolean("is_deleted", false)) {
								if (conn.removeNoteBy(serverId, id))
									changed = true
								continue
							}
							if (conn.createOrUpdateNote(serverId, userId, 0, id,
											title = obj.getNamedString("name") ?: "",
											version = obj.getNamedLong("version", 0),
											listOrder = idx))
								changed = true
							idx++
						}
						if (conn.updateLocalNoteOrder(serverId, userId, 0, idx))
							changed = true
						if (conn.endUpdateNotes(serverId, userId, 0))
							changed = true
					} catch (e: Throwable) {
						// Tells the transaction about the failure before use closes it. The
						// rethrown error bypasses the changed check, so progress is not called.
						transaction.notifyFailed()
						throw e
					}}}
					if (changed) {
						val all = core.listCachedNotes(0)
						progress(Transfer(ret, all))
					}
				}})
				.get(params)
	}

}
