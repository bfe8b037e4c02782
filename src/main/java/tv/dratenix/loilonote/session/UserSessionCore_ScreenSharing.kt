/*
 * Extension functions on UserSessionCore that drive a course's screen sharing over the server API:
 * reading the current command, reporting and listing participants' ready status, uploading a
 * temporary document, and starting, updating, keeping alive and ending a sharing. Every server
 * call runs inside promiseRunUserFunction, which supplies the client and token, and its response
 * is mapped in a later succeeded or failed step. The id of the sharing this user started is stored
 * in preferences, keyed by server, user and course. promiseShareScreen and
 * promiseEnsureNewScreenSharing save that id, the update, keep-alive and end paths read it back,
 * and the end and reset paths clear it.
 */
package tv.dratenix.loilonote.session

import android.util.ArrayMap
import java.net.HttpURLConnection
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.endScreenSharingInCourse
import tv.dratenix.napis.getScreenSharingInCourse
import tv.dratenix.napis.keepAliveScreenSharingInCourse
import tv.dratenix.napis.listScreenSharingReadyStatusInCourse
import tv.dratenix.napis.postScreenSharingReadyStatusInCourse
import tv.dratenix.napis.startScreenSharingInCourse
import tv.dratenix.napis.updateScreenSharingInCourse
import tv.dratenix.napis.uploadScreenSharingTemporaryDocument
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseNoBody
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.TempFile
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsLong

fun UserSessionCore.promiseGetScreenSharingCommand(
  courseId: Long
): Promise<ScreenSharingCommand> {
  return promiseRunUserFunction {
    it.value.client.getScreenSharingInCourse(it.value.token, courseId).asString(true).promise().get(it)
  }
  .succeeded { defer {
    // A 404 or a blank body means no sharing is running, so the result becomes an end command. A
    // body that parse turns into null is treated the same way. Any other non-success status throws
    // from ensureSuccessStatusCode and fails the promise.
    when (it.value.code) {
      HttpURLConnection.HTTP_NOT_FOUND -> ScreenSharingCommands.end()
      else -> {
        HttpUtils.ensureSuccessStatusCode(it.value)
        val body = it.value.body
        if (body.isNullOrBlank()) {
          ScreenSharingCommands.end()
        } else {
          ScreenSharingCommands.parse(clientId, signedInUser.user.userId, courseId, body)
          ?: ScreenSharingCommands.end()
        }
      }
    }
  }}
}

fun UserSessionCore.promiseReportScreenSharingReadyStatus(
  courseId: Long, screenSharingId: String, isReadied: Boolean
): Promise<Unit> {
  return promiseRunUserFunction {
    it.value.client.postScreenSharingReadyStatusInCourse(it.value.token,
      courseId, screenSharingId, isReadied)
    .noBody().promise().get(it)
  }.exchange(Unit)
}

fun UserSessionCore.promiseListScreenSharingReadyStatus(
  courseId: Long, screenSharingId: String
): Promise<ArrayMap<Long, Boolean>> {
  return promiseRunUserFunction {
    it.value.client.listScreenSharingReadyStatusInCourse(it.value.token,
      courseId, screenSharingId).asJsonObject().promise().get(it)
  }
  .succeeded { defer {
    // The signed-in user and any id that reads as 0 are left out, so the map holds only other
    // participants.
    val meUserId = signedInUser.user.userId
    ArrayMap<Long, Boolean>().apply {
      it.value.body.getNamedArray("ready")?.forEach {
        val userId = it.safeAsLong()
        if (userId != 0L && userId != meUserId) {
          put(userId, true)
        }
      }
      // This array is read after "ready", so an id that appears in both lists ends as false. For
      // example, ready [5,7] and notReady [7] give {5=true, 7=false}.
      it.value.body.getNamedArray("notReady")?.forEach {
        val userId = it.safeAsLong()
        if (userId != 0L && userId != meUserId) {
          put(userId, false)
        }
      }
    }
  }}
}

fun UserSessionCore.promisePatchScreenSharing(
  courseId: Long, screenSharingId: String,
  data: String
): Promise<Unit> {
  return promiseRunUserFunction {
    it.value.client.updateScreenSharingInCourse(it.value.token, courseId, screenSharingId, data)
        .noBody().promise().get(it)
  }.exchange(Unit)
}

fun UserSessionCore.promiseUploadScreenSharingTemporaryDocument(
  courseId: Long,
  clips: Collection<Clip>,
  onProgress: (Transfer<Progress>) -> Unit
): Promise<Long> {
  // The result is the numeric "id" from the upload response. A failure in either step fails the
  // returned promise.
  return promiseWhen {
    // Step 1 uploads the assets, step 2 uploads the zipped document.
    val progressComposer = ProgressComposer(2)
    progressComposer.next(1)
    promiseUploadAssetsInClips(clips) { p ->
      val progress = progressComposer.compose(p)
      // compose can return null, and only non-null values are forwarded to onProgress.
      if (progress != null) {
        onProgress(Transfer(it, progress))
      }
    }
    .succeeded {
      progressComposer.next(2)
      // Each clip counts as one page, so three clips send a pageCount of 3.
      val pageCount = clips.size
      val assetIds = listAssetRemoteIds(clips)
      // The temp file is registered with it.scope before the document is zipped into it. That file
      // is then sent in the upload below.
      val tempFile = it.scope.push(TempFile(LocalFileManager.createTempFile(
          context, "document", SupportedMediaTypes.LOILONOTE_FRAGMENT_EXTENSION))) as TempFile
      NoteSerializer.zipDocument(context, signedInUser.user.toTag(), clips, true,
          tempFile.file())

      promiseRunUserFunction {
        it.value.client.uploadScreenSharingTemporaryDocument(it.value.token,
            courseId, pageCount, tempFile.file(), assetIds) { p ->
          val progress = progressComposer.compose(p)
          if (progress != null) {
            onProgress(Transfer(it, progress))
          }
        }.asJsonObject().promise().get(it)
      }.get(it)
    }
    .succeeded { defer {
      it.value.body.getNamedLong("id")
    }}
    .get(it)
  }
}

fun UserSessionCore.promiseShareScreen(
  courseId: Long,
  data: String
): Promise<String> = promiseWhen {
  // Updates the saved sharing when one exists. A missing id, or a 404 on update, raises
  // ScreenSharingNotStartedException, which the outer failed step turns into a fresh start.
  val savedId = preferences.restoreScreenSharingId(
    signedInUser.server.id, signedInUser.user.userId, courseId
  )

  if (savedId != null) {
    promiseRunUserFunction {
      it.value.client.updateScreenSharingInCourse(it.value.token, courseId, savedId, data)
          .noBody().promise().get(it)
    }
    .failed {
      val exception = it.exception
      // A 404 means the saved id is gone on the server, so it is cleared before the start path
      // runs. Other failures pass through unchanged.
      if (exception is HttpResponseException && exception.code == 404) {
        preferences.clearScreenSharingId()
        deferFail<ResponseNoBody>(ScreenSharingNotStartedException())
      } else {
        it.asDeferred()
      }
    }.succeeded { deferSuccess(savedId) }.get(it)
  } else {
    deferFail<String>(ScreenSharingNotStartedException())
  }
}.failed {
  // No sharing to update, so start a new one.
  if (it.exception is ScreenSharingNotStartedException) {
    promiseRunUserFunction {
      it.value.client.startScreenSharingInCourse(it.value.token, courseId, data).asJsonObject().promise().get(it)
    }
    .succeeded { defer {
      // The !! throws if the response has no "id", which fails the promise. The id is saved only
      // after a successful start.
      val startedId = it.value.body.getNamedString("id")!!
      preferences.saveScreenSharingId(signedInUser.server.id, signedInUser.user.userId, courseId, startedId)
      startedId
    }}.get(it)
  } else {
    it.asDeferred()
  }
}

fun UserSessionCore.promiseEnsureNewScreenSharing(
  courseId: Long,
  data: String
): Promise<String> = promiseWhen {
  // Any saved id is dropped first, so a new sharing is always started, even if an old one could
  // still be updated.
  preferences.clearScreenSharingId()
  promiseRunUserFunction {
    it.value.client.startScreenSharingInCourse(it.value.token, courseId, data).asJsonObject().promise().get(it)
  }
  .succeeded { defer {
    val startedId = it.value.body.getNamedString("id")!!
    preferences.saveScreenSharingId(signedInUser.server.id, signedInUser.user.userId, courseId, startedId)
    startedId
  }}.get(it)
}

fun UserSessionCore.promiseEndScreenSharing(
  courseId: Long
): Promise<Unit> = promiseWhen {
  val savedId = preferences.restoreScreenSharingId(
    signedInUser.server.id, signedInUser.user.userId, courseId
  )

  if (savedId != null) {
    promiseRunUserFunction {
      it.value.client.endScreenSharingInCourse(it.value.token, courseId, savedId).noBody().promise().get(it)
    }
    .succeeded { defer {
      // The saved id is cleared only after the end request succeeds. If the request fails, the id
      // stays stored.
      preferences.clearScreenSharingId()
    }}.get(it)
  } else  {
    // Without a saved id, end the running sharing only if this client published it.
    promiseGetScreenSharingCommand(courseId).succeeded {
      when (val result = it.value) {
        is ScreenSharingCommands.Start -> {
          // The sharing is ended only if both the publisher and the client match this session. A
          // sharing started by the same user on another client is left running.
          if (result.publisherId == signedInUser.user.userId &&
              result.clientId == clientId) {
            promiseRunUserFunction {
              it.value.client.endScreenSharingInCourse(it.value.token, courseId, result.screenSharingId).noBody().promise().get(it)
            }.exchange(Unit).get(it)
          } else {
            deferSuccess(Unit)
          }
        }
        else -> deferSuccess(Unit)
      }
    }.get(it)
  }
}

fun UserSessionCore.promiseResetScreenSharing(): Promise<Unit> {
  // Only teachers have a last sharing to end, so any other user resolves immediately with Unit.
  if (!signedInUser.user.isTeacher) return promiseSuccess(Unit)
  return promiseWhen {
    // Unlike the course-scoped calls, this looks up the last sharing entry for the server and
    // user, whatever the course.
    val lastEntry = preferences.getLastScreenSharingEntry(signedInUser.server.id, signedInUser.user.userId)
    if (lastEntry != null) {
      promiseRunUserFunction {
        it.value.client.endScreenSharingInCourse(it.value.token, lastEntry.courseId, lastEntry.screenSharingId).noBody().promise().get(it)
      }.succeeded { defer {
        preferences.clearScreenSharingId()
      }}.get(it)
    } else deferSuccess(Unit)
  }.failed {
    // Any failure is logged and replaced with success, so a reset never fails its caller.
    defer { LoiLog.d("Ignored.", it.exception) }
  }
}

fun UserSessionCore.promiseKeepAliveScreenSharing(
  courseId: Long, expiration: Long
): Promise<Unit> = promiseWhen {
  // With no saved id there is nothing to keep alive, and the promise succeeds without a request.
  val savedId = preferences.restoreScreenSharingId(
    signedInUser.server.id, signedInUser.user.userId, courseId
  )

  if (savedId != null) {
    promiseRunUserFunction {
      it.value.client.keepAliveScreenSharingInCourse(it.value.token, courseId, savedId, expiration)
          .noBody().promise().get(it)
    }.exchange(Unit).get(it)
  } else {
    deferSuccess(Unit)
  }
}
