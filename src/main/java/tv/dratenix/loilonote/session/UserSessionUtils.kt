/*
 * Holds timing constants, JSON and HTTP header parsers, and cache key builders used by session
 * code. The JsonObject extensions map a named string or int field to an enum value, returning null
 * or a fixed fallback for values they don't recognise. The header helpers read a document
 * generation number, either from the Content-Disposition file name or from the DrateNix-Generation
 * header. The key builders join ids, page indexes, snapshot ids and size or layer keys into
 * slash-separated string keys.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonObject

import okhttp3.Headers

import tv.dratenix.loilonote.model.ShareType
import tv.dratenix.loilonote.model.SubmissionAction
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.promise.http.HttpContentDisposition
import tv.dratenix.support.Numbers
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedString

val ATTEND_COURSE_TIMEOUT_MINUTES = 60L
val NOTE_POLLING_INTERVAL_MILLS = 1000L
val NOTE_SAVING_INTERVAL_MILLS = 2000L
val NOTE_UPLOADING_DELAY_MILLS = 20000L
val NOTE_UPLOADER_POLLING_INTERVAL_MILLS = 30000L
/**
 * 60 minutes × 60 × 1000 / 2 = 1,800,000 ms, which is half the attend-course timeout.
 */
val USER_STATUS_REPORTER_INTERVAL_MILLS = ATTEND_COURSE_TIMEOUT_MINUTES * 60L * 1000L / 2L
val SUBMISSION_LIST_COUNT = 30
val SCREEN_SHARING_KEEP_ALIVE_SECONDS = 30L

/**
 * Unrecognised or missing values return null, so callers must handle a null ShareType.
 */
fun JsonObject.getNamedUploadingType(name: String) = when (getNamedString(name)) {
  "distribute" -> ShareType.DISTRIBUTE
  "share" -> ShareType.SEND
  else -> null
}

fun JsonObject.getNamedSubmissionAction(name: String) = when (getNamedString(name)) {
  "new" -> SubmissionAction.NEW
  "delete" -> SubmissionAction.DELETE
  "update_message" -> SubmissionAction.UPDATE_MESSAGE
  else -> null
}

/**
 * Unlike the parsers above, an unrecognised value falls back to UserStatus.UNKNOWN instead of
 * null.
 */
fun JsonObject.getNamedUserStatus(name: String) = when (getNamedString(name)) {
  "good" -> UserStatus.GOOD
  "no_course" -> UserStatus.NO_COURSE
  "invalid_course" -> UserStatus.INVALID_COURSE
  "is_client_background" -> UserStatus.IS_CLIENT_BACKGROUND
  "logged_out" -> UserStatus.LOGGED_OUT
  else -> UserStatus.UNKNOWN
}

/**
 * Any number other than 1 or 2 maps to NO.
 */
fun JsonObject.getNamedRevealAnswer(name: String) = when (getNamedInt(name)) {
  1 -> RevealAnswer.YES
  2 -> RevealAnswer.YES_IF_CLOSED
  else -> RevealAnswer.NO
}

fun Headers?.getDocumentGenerationFromContentDisposition(): Long? {
  if (this == null) return null
  val disposition = HttpContentDisposition.tryParse(get("Content-Disposition")) ?: return null
  // fileNameStar is preferred over fileName. The name is split on underscores: "5_42_x" gives 42
  // because 5 ≥ 3, while "2_42" and "abc" give null.
  val parts = (disposition.fileNameStar ?: disposition.fileName ?: return null).split("_")
  if (parts.size < 2) return null
  // A first part that is not a number, or is below 3, yields null.
  if ((Numbers.tryParseLong(parts[0]) ?: return null) < 3L) return null
  // Returns null when the second part is not a number.
  return Numbers.tryParseLong(parts[1])
}

fun Headers?.getDocumentAttachmentLayerGeneration(): Long? {
  // Returns null when the headers or the DrateNix-Generation header are missing, or when the value is
  // not a number.
  return Numbers.tryParseLong(this?.get("DrateNix-Generation") ?: return null)
}

fun getUploadAssetKey(localId: Long) = "upload/asset/$localId"
fun getDownloadAssetKey(localId: Long) = "download/asset/$localId"
/**
 * For example, asset 7, index 0 gives "download/asset/7/thumbnails/0/" followed by the size's key.
 */
fun getDownloadAssetThumbnailKey(localId: Long, index: Int, size: ThumbnailSize) = "download/asset/$localId/thumbnails/$index/${size.key}"
fun getDownloadDocumentKey(documentId: Long) = "download/document/$documentId"
fun getDownloadDocumentThumbnailKey(documentId: Long, pageIndex: Int, size: ThumbnailSize) = "download/document/$documentId/thumbnails/$pageIndex/${size.key}"
fun getDownloadDocumentAnnotationThumbnailKey(documentId: Long, pageIndex: Int, size: ThumbnailSize) = "download/document/$documentId/annotation_thumbnails/$pageIndex/${size.key}"
fun getDownloadDocumentAttachmentLayerKey(documentId: Long, pageIndex: Int, layerType: DocumentAttachmentLayerType) = "download/document/$documentId/${layerType.key}/$pageIndex"
/**
 * Snapshot variants put "snapshots/<snapshotId>" before the page index, so they sit beside the
 * live keys under the same document prefix.
 */
fun getDownloadDocumentAttachmentLayerSnapshotKey(documentId: Long, pageIndex: Int, layerType: DocumentAttachmentLayerType, snapshotId: Long) = "download/document/$documentId/${layerType.key}/snapshots/$snapshotId/$pageIndex"
fun getDownloadDocumentSnapshotThumbnailKey(documentId: Long, pageIndex: Int, size: ThumbnailSize, snapshotId: Long) = "download/document/$documentId/thumbnails/snapshots/$snapshotId/$pageIndex/${size.key}"
fun getDownloadDocumentAnnotationSnapshotThumbnailKey(documentId: Long, pageIndex: Int, size: ThumbnailSize, snapshotId: Long) = "download/document/$documentId/annotation_thumbnails/snapshots/$snapshotId/$pageIndex/${size.key}"
/**
 * Same layout as the attachment-layer download key, but under the "patch/" prefix.
 */
fun getDocumentAttachmentLayerPatchKey(documentId: Long, pageIndex: Int, layerType: DocumentAttachmentLayerType) = "patch/document/$documentId/${layerType.key}/$pageIndex"

/**
 * A set is used, so a remote id shared by several assets appears once; assets with a null remoteId
 * are skipped, and mutableSetOf keeps first-seen order.
 */
fun listAssetRemoteIds(clips: Iterable<Clip>): Collection<String> = mutableSetOf<String>().also { collection -> clips.forEach { it.listAssets { it.remoteId?.let { collection.add(it) } } } }
