package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.CourseSerializer
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.napis.getCoursesForStudent
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.ResponseString
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BackupFile
import tv.dratenix.utils.FileUtils

/**
 * 自分の受講する授業リストを取得します。
 */
internal class CoursesForStudentLoader(
        private val core: UserSessionCore,
        private val onProgress: (Transfer<List<Course>>) -> Unit
) : (WhenParams) -> Deferred<Unit> by StudentCoursesRunner@{ whenParams ->
  val server = core.signedInUser.token.server
  /**
   * Cache file is keyed by server id and user id, so accounts never share a cache.
   */
  val user = core.signedInUser.user

  // ローカルに保存されたキャッシュがあれば取得します。
  val courseFile = LocalFileManager.getStudentCoursesFile(
      core.context,
      server.id,
      user.userId
  )
  // 先にキャッシュのバックアップがあれば回復します
  BackupFile.recover(courseFile, LocalFileManager.BACKUP_EXTENSION)

  /**
   * cacheText is set only after the cached text parses, so a corrupt cache file counts as no cache
   * and forces a rewrite from the server.
   */
  var cacheText: String? = null
  /**
   * Stays null on any read or parse failure, so nothing is reported before the server answers.
   */
  var cache: List<Course>? = null
  /**
   * Without a cache file, the only progress event is the one from the server.
   */
  if (courseFile.exists()) {
    try {
      val text = FileUtils.readAllText(courseFile)
      // Parsed in the same grouped form as the server body in step 3.
      cache = CourseSerializer.deserializeCoursesGroupByUserGroup(text)
      cacheText = text
    } catch (e: Exception) {
      // The failure is only logged; loading goes on to the server as if there were no cache.
      LoiLog.w("Failed to read cache file.", e)
    }
    // The cached list is reported before the network call, so callers may receive two progress
    // events: cached first, then fresh.
    if (cache != null) {
      // Reported against whenParams, since no response exists yet.
      onProgress(Transfer(whenParams, cache))
    }
  }

  // 1. サーバーから自分の受講するコースリストのJSONを取得します。
  return@StudentCoursesRunner core.promiseRunUserFunction { params ->
    params.value.client.getCoursesForStudent(params.value.token).asString()
        .promise()
        .succeeded(SuccessCallback<ResponseString, Unit> { response ->
          defer {
            // 2. 取得したデータとキャッシュを比較します。
            val serverCacheText = response.value.body
            // An unchanged server body skips both the write and the second progress event.
            if (cacheText == null || cacheText != serverCacheText) {

              // 3. 取得したデータを保存し、授業リストのデータに変換します。
              BackupFile(courseFile, LocalFileManager.BACKUP_EXTENSION).use { courseFileBackup ->
                FileUtils.ensureDirs(courseFile.parentFile)
                // The file is written before parsing, so a body that fails to parse still replaces
                // the cache; the backup is then kept and restored on the next run by recover.
                FileUtils.writeAllText(courseFile, serverCacheText)

                // A parse failure throws out of the use block before the backup is deleted, and
                // fails the returned promise.
                val serverCache = CourseSerializer.deserializeCoursesGroupByUserGroup(serverCacheText)
                // The backup is dropped only after the new text parsed successfully.
                courseFileBackup.delete()
                // Reported against the response, after the file and its backup are settled.
                onProgress(Transfer(response, serverCache))
              }
            }
          }
        })
        .get(params)
  }.get(whenParams)
}
