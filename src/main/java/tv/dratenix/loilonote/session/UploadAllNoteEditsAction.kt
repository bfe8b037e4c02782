/*
 * Uploads every pending note edit of the signed-in user to the server as one chain of asynchronous
 * steps. It opens upload tickets in the database, then handles each ticket in turn: it restores
 * any backup, uploads the attached assets, zips the note with a higher version and uploads it, and
 * finally records the result. All tickets share one ProgressComposer, so progress reports cover
 * the whole batch. Each ticket ends in one of three ways: it is dismissed, it is marked
 * conflicted, or it is completed. Any other error stops the chain.
 */
package tv.dratenix.loilonote.session

import java.net.HttpURLConnection
import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.beginAllNoteUploading
import tv.dratenix.loilonote.db2.dismissNoteUploading
import tv.dratenix.loilonote.db2.endNoteUploading
import tv.dratenix.loilonote.db2.makeNoteConflicted
import tv.dratenix.loilonote.db2.setLocalAssetReferenceCompleted
import tv.dratenix.loilonote.db2.setLocalAssetReferenceUploading
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.uploadNote
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BackupFile
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.TempFile
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

/**
 * Used as a function from WhenParams to Deferred; the same entry is passed back in every progress
 * Transfer.
 */
internal class UploadAllNoteEditsAction(
  private val core: UserSessionCore,
  private val onProgress: (Transfer<Progress>) -> Unit) :
  (WhenParams) -> Deferred<Unit>
{
  override fun invoke(entry: WhenParams): Deferred<Unit> {
    // Checked before any upload ticket is opened in the database, so going offline at this point
    // leaves no tickets started.
    core.networkStatus.ensureOnline()

    val serviceId = core.signedInUser.token.server.id
    val userId = core.signedInUser.user.userId

    // The tickets are fixed here; edits made after this call are not part of this run.
    val uploadTickets = Database.open().use { conn ->
      conn.beginAllNoteUploading(serviceId, userId)
    }

    // Remark: 各チケットに関して「添付ファイルアップロード」と「メモアップロード」が
    //   あるため合計工程×2する
    val ticksPerTicket = 2
    // Each ticket gets two ticks. For example, 3 tickets give 6 ticks, and ticket 1 uses ticks
    // 2..3 for assets and 3..4 for the note.
    val composer = ProgressComposer((uploadTickets.size * ticksPerTicket))

    return uploadTickets.promiseForEach {
      // 各ファイル境界でオフライン検出
      core.networkStatus.ensureOnline()

      // The shared counter gives each ticket its own position i, which places its slice of
      // progress.
      val i = it.index.getAndIncrement()

      // This opens the asset half of the slice; ticksPerTicket / 2 is 1.
      composer.next(i * ticksPerTicket, i * ticksPerTicket + ticksPerTicket / 2)

      val ticket = it.value
      val file = NoteFile.from(core.context, core.signedInUser, ticket)

      // バックアップが残っていれば復元
      BackupFile.recover(file.body, LocalFileManager.BACKUP_EXTENSION)

      when {
        // A missing body is treated as invalid data. The ticket is dismissed, and the loop moves
        // on without failing the batch.
        !file.body.exists() -> {
          // Note Bodyがファイルとして存在しないときは不正データと想定して
          // アップロードチケットを破棄してフロー終了
          Database.open().use {
            it.dismissNoteUploading(ticket)
          }

          return@promiseForEach ForEachOp.CONTINUE.deferSuccess()
        }
        else -> {
          // The note's local asset references are flagged as uploading before the asset upload
          // starts; they are set to completed only after the note upload succeeds.
          Database.open().use {
            it.setLocalAssetReferenceUploading(ticket.localId)
          }

          // テキストを展開
          val clips = NoteSerializer.deserializeNoteBody(core.context, false, false, file.body)

          // 関連付けられている添付ファイルをアップロード
          core.promiseUploadAssetsInClips(
            clips = clips) { progress ->
              composer.compose(progress)?.let { progress ->
                onProgress(Transfer(entry, progress))
              }
            }
            .succeeded {
              // 次の進行状況に
              composer.next(i * ticksPerTicket + ticksPerTicket / 2, i * ticksPerTicket + ticksPerTicket)

              // The note is sent one version above its local tag, so a tag version of 4 uploads
              // version 5. That same number is stored through makeUploaded on success.
              val version = file.tag.version + 1L
              // Remark: 開放はスコープに雇用
              val plainFile = it.scope.push(TempFile(LocalFileManager.createTempFile(
                context = core.context,
                prefixMustBeOver3Char = "note",
                extension = SupportedMediaTypes.LOILONOTE_NOTE_EXTENSION)))
              // The note is zipped with the new version into a temp file. The file is owned by the
              // scope it was pushed onto, which releases it.
              NoteSerializer.zipNote(
                core.context,
                file.author,
                clips,
                version,
                true,
                plainFile.file())

              // アップロードする添付ファイルのIDリストを取り出し
              val assets = listAssetRemoteIds(clips)

              return@succeeded core.promiseRunUserFunction {
                it.value.client.uploadNote(
                  it.value.token,
                  file.tag.remoteId,
                  file.tag.courseId,
                  version,
                  file.tag.title,
                  plainFile.file(),
                  assets) { progress ->
                    composer.compose(progress)?.let { progress ->
                      onProgress(Transfer(entry, progress))
                    }
                  }
                  .asJsonObject(true)
                  .promise()
                  .get(it)
              }
                .succeeded { entity ->
                  Database.open().use { conn ->
                    val code = entity.value.code
                    val json = entity.value.body

                    // Only a 400 response whose error is "version_error" is handled as a conflict.
                    // Every other status is left to ensureSuccessStatusCode.
                    when (code) {
                      HttpURLConnection.HTTP_BAD_REQUEST -> {
                        val error = json.getNamedString("error")

                        //
                        // バージョン不整合を検出して終了
                        //
                        if (error == "version_error") {
                          conn.makeNoteConflicted(file.tag.localId)

                          // A conflicted note does not end the batch; the next ticket still runs.
                          return@succeeded ForEachOp.CONTINUE.deferSuccess()
                        }
                      }
                    }

                    HttpUtils.ensureSuccessStatusCode(entity.value)

                    //
                    // 成功ステータス
                    //
                    val entityId = json.getNamedLong("id")

                    // IDが未定義でないことを確認
                    if (entityId == 0L) {
                      // An id of 0 means the response did not give an id, so it is rejected.
                      LoiLog.e("Upload note result id = 0.")
                      throw ServerProtocolException("Invalid server response.")
                    }

                    // サーバのIDとローカルのIDが一致していることを確認
                    if (file.tag.remoteId != 0L && file.tag.remoteId != entityId) {
                      // A remoteId of 0 skips this check, so any nonzero id is accepted. Otherwise
                      // the returned id must equal the known remoteId.
                      LoiLog.e("Upload note result id is mismatch.")
                      throw ServerProtocolException("Invalid server response.")
                    }

                    // アップロード完了を記録
                    Connection.Transaction(conn.orma).use { transaction ->
                      try {
                        // Ending the ticket and completing the asset references run in one
                        // transaction. Unreferenced local assets are deleted only after both
                        // steps.
                        conn.endNoteUploading(file.tag.makeUploaded(entityId, version))
                        conn.setLocalAssetReferenceCompleted(file.tag.localId)
                      } catch (e: Throwable) {
                        // The transaction is flagged as failed before the error is rethrown, so it
                        // closes in the failed state.
                        transaction.notifyFailed()
                        throw e
                      }
                    }

                    // アップロード完了済みのファイル中参照されていないローカルファイルを順次削除
                    core.deleteUnreferencedAssets(conn, file.tag.localId)
                  }

                  ForEachOp.CONTINUE.deferSuccess()
                }
                .get(it)
            }
            .get(it)
        }
      }
    }
      .get(entry)
  }
}
