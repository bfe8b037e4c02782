/*
 * Downloads one course's notes with getListOfNotesInCourse and syncs them into the local note
 * cache for courseId in a single database transaction. promiseRunUserFunction supplies the HTTP
 * client and token, and the JSON array it returns reaches the success callback. There each entry
 * is created, updated or removed. Afterwards, progress receives the course's cached notes, but
 * only when some database call returned true.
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
import tv.dratenix.napis.getListOfNotesInCourse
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

internal class ListNotesThen(
		private val core: UserSessionCore,
		private val courseId: Long,
		private val progress: (Transfer<List<NoteTag>>) -> Unit)
: ThenCallback<Unit, Unit> {
	override fun run(params: ThenParams<Unit>): Deferred<Unit> {
		return core.promiseRunUserFunction { args: SuccessParams<HttpClientAndToken> ->
			args.value.client.getListOfNotesInCourse(args.value.token, courseId)
					.asJsonArray().promise().get(args)
		}.succeeded(SuccessCallback { ret: SuccessParams<ResponseJsonArray> -> defer {
			var changed = false
			val serverId = core.signedInUser.token.server.id
			val userId = core.signedInUser.user.userId
			Database.open().use { conn -> Connection.Transaction(conn.orma).use { transaction -> try {
				conn.beginUpdateNotes(serverId, userId, courseId)
				// Position among kept notes. Entries that are not objects, have id 0 or no id, or
				// are marked is_deleted do not advance it, so listOrder has no gaps.
				var idx = 0L
				for (e in ret.value.body) {
					val obj = e.safeAsJsonObject() ?: continue
					val id = obj.getNamedLong("id", 0)
					if (id == 0L) continue
					// Deleted entries only count as a change when removeNoteBy reports that a row
					// was affected.
					if (obj.getNamedBoolean("is_deleted", false)) {
						if (conn.removeNoteBy(serverId, id))
							changed = true
						continue
					}
					if (conn.createOrUpdateNote(serverId, userId, courseId, id,
							title = obj.getNamedString("name") ?: "",
							version = obj.getNamedLong("version", 0),
							listOrder = idx))
						changed = true
					idx++
				}
				if (conn.updateLocalNoteOrder(serverId, userId, courseId, idx))
					changed = true
				if (conn.endUpdateNotes(serverId, userId, courseId))
					changed = true
			} catch (e: Throwable) {
				// Rethrows after notifyFailed, so the error reaches the promise chain and no
				// progress is sent.
				transaction.notifyFailed()
				throw e
			}}}
			if (changed) {
				val all = core.listCachedNotes(courseId)
				progress(Transfer(ret, all))
			}
		}}).get(params)
	}

}
