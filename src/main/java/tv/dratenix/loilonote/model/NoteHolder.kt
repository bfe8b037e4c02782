/*
 * Holds at most one open note's clip list in memory, serves it through the Note interface, and has
 * edits saved to a local file and marked for upload. All note state lives in a private Data object
 * that open creates and close drops. With no Data, reads return empty defaults and most edits
 * throw NoteClosedException. Edits go through Data, which keeps the clip list and its id index in
 * step and gives each clip the shared DirtyHandler; the holder then notifies observers and marks
 * the note dirty, and DirtyHandler later calls back to write the file, update the database and set
 * the upload event.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.support.v4.util.ArrayMap
import java.io.StringReader
import java.io.StringWriter
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.delayNoteUploading
import tv.dratenix.loilonote.db2.makeNoteEdited
import tv.dratenix.loilonote.db2.setLocalAssetReferenceSaveExperienced
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.napis.ServerIdentity
import tv.dratenix.promise.AutoResetEvent
import tv.dratenix.promise.Defer
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.promiseSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.Iterators
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BackupFile
import tv.dratenix.utils.CollectionObservableBase
import tv.dratenix.utils.FileUtils

/**
 * The constructor only stores what each Data built by open needs; no note is open until open is
 * called.
 */
class NoteHolder(
		private val context: Context,
		private val noteFileAccessor: Scheduler,
		private val pollIntervalMills: Long,
		private val savingIntervalMills: Long,
		private val awakeNoteUploadEvent: AutoResetEvent)
	: Note {

	private class Data(
			private val context: Context,
			noteFileAccessor: Scheduler,
			pollIntervalMills: Long,
			savingIntervalMills: Long,
			private val awakeNoteUploadEvent: AutoResetEvent,
			val server: ServerIdentity,
			val author: UserTag,
			id: Long,
			title: String,
			val course: Course,
			val clips: ArrayList<Clip>)
		: Iterable<Clip> {

		/**
		 * The id and title sit in atomic holders because replaceIdentity can change them while the
		 * save code reads id outside its callOnUi block.
		 */
		private val _id = AtomicLong(id)
		val id: Long get() = _id.get()

		private val _title = AtomicReference(title)
		val title: String get() = _title.get()

		val count: Int get() = clips.size

		override fun iterator(): Iterator<Clip> {
			return clips.iterator()
		}

		/**
		 * Only the open state is checked here; a bad position throws from ArrayList.
		 */
		operator fun get(position: Int): Clip {
			if (!isOpened) {
				throw NoteClosedException()
			}
			return clips[position]
		}

		operator fun get(clipId: String): Clip? {
			if (!isOpened) {
				throw NoteClosedException()
			}
			return clipIndex[clipId]
		}

		/**
		 * The first callback saves, and it turns a NoteClosedException into success so that a note
		 * closed mid-save is not reported as failed; other errors stay failures. The second
		 * callback may push back the upload when saves come close together.
		 */
		private val dirtyHandler = DirtyHandler(
				noteFileAccessor,
				pollIntervalMills,
				savingIntervalMills,
				{ immediateUpload: Boolean ->
					promiseSaveLocal(immediateUpload).failed {
						LoiLog.w("Failed to save note.", it.exception)
						if (it.exception is NoteClosedException) {
							Defer.success(Unit)
						} else {
							Defer.fail(it.exception)
						}
					}
				},
				{
					// Saves arriving in quick succession push the pending upload back.
					val now = System.currentTimeMillis()
					val delta = now - lastAutoSaveMillis
					// For example, if the last save was 5000 ms ago, the delta is in the 10 to
					// 20000 range, so the upload is delayed and the timestamp is reset. After an
					// immediate-upload save, lastAutoSaveMillis is 0, so the delta is far above
					// 20000 and nothing is delayed.
					if (delta <= 20000 && delta >= 10) {
						LoiLog.d("Delay note uploading.")

						Database.open().use {
							it.delayNoteUploading(id)
						}

						lastAutoSaveMillis = now
					}
				})

		var isOpened = true
			private set
		var lastAutoSaveMillis: Long = 0

		/**
		 * Maps clip id to clip, mirroring clips, so get(clipId) needs no scan.
		 */
		private val clipIndex = ArrayMap<String, Clip>()

		/**
		 * A first-in, first-out queue kept apart from clips; writeToString only serializes clips,
		 * so queued clips are not saved.
		 */
		val pendingClips = ArrayDeque<Collection<Clip>>()

		init {
			// For a duplicate id in the initial list, the later clip replaces the earlier one in
			// the index and gets no dirtyState, while both stay in clips.
			clips.forEach { clip ->
				val replaced = clipIndex.put(clip.id, clip)
				if (replaced == null) {
					clip.dirtyState = dirtyHandler
				}
			}
		}

		fun add(clip: Clip): Int {
			if (!isOpened) {
				throw NoteClosedException()
			}

			// A duplicate id puts the indexed clip back, so the index keeps the clip that is in
			// clips; -1 is returned and clips is unchanged.
			val replaced = clipIndex.put(clip.id, clip)
			if (replaced != null) {
				clipIndex.put(clip.id, replaced)
				return -1
			}

			// The list size before adding is the new clip's position at the end.
			val index = clips.size
			clips.add(clip)

			clip.dirtyState = dirtyHandler

			return index
		}

		fun remove(clip: Clip): Int {
			if (!isOpened) {
				throw NoteClosedException()
			}

			var removed = clipIndex.remove(clip.id) != null
			val index = clips.indexOf(clip)
			if (index >= 0) {
				clips.removeAt(index)
				removed = true
			}

			if (removed) {
				// Clearing dirtyState stops the removed clip from marking this note dirty.
				clip.dirtyState = null
				return index
			}

			return -1
		}

		fun clear(): Boolean {
			// There is no isOpened check. Returning false on an empty list lets the holder skip
			// both the notification and the dirty mark.
			if (count <= 0) {
				return false
			}

			clips.forEach {
				it.dirtyState = null
			}

			clipIndex.clear()
			clips.clear()

			return true
		}

		fun setDirty() {
			if (!isOpened) {
				return
			}

			dirtyHandler.setDirty()
		}

		private fun promiseSaveLocal(immediateUpload: Boolean): Promise<Unit> {
			// Serialization runs through callOnUi, where the open check is also made; only the
			// resulting string is passed on to the file and database steps.
			return promiseWhen({
				callOnUi {
					if (!isOpened) {
						throw NoteClosedException()
					}

					LoiLog.d("Start note saving.")

					writeToString()
				}
			}).succeeded { params ->
				val file = LocalFileManager.getNoteDataFile(context, server.id, author.id, id)
				BackupFile(file, LocalFileManager.BACKUP_EXTENSION).use { backup ->
					FileUtils.ensureDirs(file.parentFile)
					FileUtils.writeAllText(file, params.value)

					val fileSize = file.length()
					Database.open().use { connection ->
						Connection.Transaction(connection.orma).use { transaction ->
							try {
								connection.makeNoteEdited(id, fileSize, immediateUpload)
								StringReader(params.value).use { reader ->
									NoteSerializer.pickAssetsInNoteBody(context, false, reader).forEach { tag ->
										if (Database.isValidObjectId(tag.localId)) {
											connection.setLocalAssetReferenceSaveExperienced(tag.localId)
										}
									}
								}
							} catch (e: Throwable) {
								transaction.notifyFailed()
								throw e
							}
						}
					}

					// Reached only when the file write and the transaction have both succeeded.
					backup.delete()

					LoiLog.d("Succeeded to save note.")
				}

				// The upload event is set only after a successful local save.
				awakeNoteUploadEvent.set()

				Defer.success(Unit)
			}.succeeded {
				callOnUi {
					lastAutoSaveMillis = if (immediateUpload) 0 else System.currentTimeMillis()
				}
			}
		}

		fun writeToString(): String {
			return StringWriter().apply {
				NoteSerializer.serializeNoteBody(context, author, clips, false, this)
			}.toString()
		}

		fun saveImmediate() {
			dirtyHandler.handleImmediate()
		}

		fun promiseSaveImmediate(): Promise<Unit> {
			return dirtyHandler.promiseHandleImmediate()
		}

		/**
		 * Changing the identity marks the note dirty so it gets saved again, while replaceTitle
		 * does not.
		 */
		fun replaceIdentity(newId: Long, newTitle: String) {
			if (!isOpened) {
				return
			}

			_id.set(newId)
			_title.set(newTitle)

			dirtyHandler.setDirty()
		}

		fun replaceTitle(newTitle: String) {
			if (!isOpened) {
				return
			}

			_title.set(newTitle)
		}

		fun close() {
			isOpened = false

			// After this, setDirty and the other guards ignore the note, and a save still in
			// flight fails with NoteClosedException, which the save callback maps to success.
			dirtyHandler.clearDirty()
		}
	}

	/**
	 * A null value means no note is open.
	 */
	private var data: Data? = null

	override val isOpened: Boolean get() = data?.isOpened ?: false
	override val id: Long get() = data?.id ?: 0
	override val title: String get() = data?.title ?: ""
	override val course: Course? get() = data?.course

	override val count: Int get() = data?.count ?: 0
	override fun isEmpty() = count == 0

	override fun get(position: Int): Clip {
		// A closed note throws here, while get(clipId) returns null instead.
		return data?.get(position) ?: throw NoteClosedException()
	}

	override operator fun get(clipId: String): Clip? {
		return data?.get(clipId)
	}

	override fun iterator(): Iterator<Clip> {
		return data?.iterator() ?: Iterators.empty()
	}

	override fun add(clip: Clip) {
		val scope = data ?: throw NoteClosedException()

		// A negative position means Data refused the clip because its id was already present, so
		// observers are not notified.
		val position = scope.add(clip)
		if (position < 0) {
			return
		}

		observable.notifyAdded(clip, position)
		scope.setDirty()
	}

	override fun addAll(clips: Collection<Clip>) {
		val scope = data ?: throw NoteClosedException()

		// Accepted clips land contiguously from the old count. With count 3 and two new clips plus
		// one duplicate, observers get one notifyAdded for the two clips at 3.
		val position = scope.count
		val added = ArrayList<Clip>()

		clips.forEach {
			val add = scope.add(it)
			if (add < 0) {
				return@forEach
			}

			added.add(it)
		}

		if (added.size > 0) {
			observable.notifyAdded(added, position)
			scope.setDirty()
		}
	}

	override fun remove(clip: Clip) {
		val scope = data ?: throw NoteClosedException()

		val position = scope.remove(clip)
		if (position < 0) {
			return
		}

		observable.notifyRemoved(clip, position)

		scope.setDirty()
	}

	override fun clear() {
		val scope = data ?: throw NoteClosedException()
		if (!scope.clear()) {
			return
		}

		observable.notifyCleared()

		scope.setDirty()
	}

	override val hasPendingClips: Boolean
		get() = (data?.pendingClips?.size ?: 0) > 0

	override fun putPendingClips(clips: Collection<Clip>) {
		// Ignored when no note is open; otherwise the batch is queued and observers are told.
		val d = data ?: return
		d.pendingClips.addLast(clips)
		observable.notifyPendingClipsAdded()
	}

	override fun popPendingClips(): Collection<Clip>? {
		val d = data ?: return null
		return d.pendingClips.pollFirst()
	}

	fun close() {
		val scope = data ?: return

		// data is cleared before Data.close and the notification, so observers already see
		// isOpened as false.
		data = null

		scope.close()

		observable.notifyNoteClosed()
	}

	fun open(server: ServerIdentity,
			author: UserTag,
			noteId: Long,
			title: String,
			course: Course,
			clips: ArrayList<Clip>) {

		// Any open note is closed first, so observers get onNoteClosed before onNoteOpened.
		close()

		data = Data(
				context,
				noteFileAccessor,
				pollIntervalMills,
				savingIntervalMills,
				awakeNoteUploadEvent,
				server,
				author,
				noteId,
				title,
				course,
				clips)

		observable.notifyNoteOpened()
	}

	fun replaceIdentity(noteId: Long, title: String) {
		data?.replaceIdentity(noteId, title)
	}

	fun replaceTitle(title: String) {
		data?.replaceTitle(title)
	}

	/**
	 * Adds open, close and pending notifications to the base class's added, removed and cleared
	 * ones, always passing this holder.
	 */
	private val observable = object : CollectionObservableBase<Clip, Note.Observer>() {
		fun notifyNoteOpened() {
			notifyEach {
				it.onNoteOpened(this@NoteHolder)
			}
		}

		fun notifyNoteClosed() {
			notifyEach {
				it.onNoteClosed(this@NoteHolder)
			}
		}

		fun notifyPendingClipsAdded() {
			notifyEach {
				it.onPendingClipsAdded(this@NoteHolder)
			}
		}
	}

	override fun registerObserver(observer: Note.Observer) {
		observable.registerObserver(observer)
	}

	override fun unregisterObserver(observer: Note.Observer) {
		observable.unregisterObserver(observer)
	}

	override fun saveImmediate() {
		data?.saveImmediate()
	}

	override fun promiseSaveImmediate(): Promise<Unit> {
		// With no note open, this returns an already successful promise.
		return data?.promiseSaveImmediate() ?: promiseSuccess(Unit)
	}

	fun export(): PortableNoteInfo? {
		// Returns null when closed. import later reopens a note with these same fields, replacing
		// any note that is open.
		return data?.let {
			PortableNoteInfo(
					it.server, it.author, it.id, it.title, it.course,
					PortableClips(it.clips))
		}
	}

	fun import(info: PortableNoteInfo?) {
		if (info == null) {
			return
		}

		open(
				info.server,
				info.author,
				info.noteId,
				info.noteTitle,
				info.course,
				info.portableClips.clips)
	}
}
