/*
 * Fetches course timelines, turns timeline JSON into typed entries, and runs a loop that sends
 * queued documents, all as promise chains on UserSessionCore. The two fetch functions make an API
 * call through promiseRunUserFunction, using the session data's client and token, and then pass
 * the JSON result to a callback object. Each entry parser reads its nested JSON at once and fills
 * absent fields with defaults. It then looks up the author with promiseRetrieveUser and builds the
 * entry only after that lookup succeeds. The send loop takes tickets from a blocking queue one at
 * a time, posts a bus event for each send that is not canceled, and stops only after a canceled
 * send.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.LinkedBlockingQueue
import tv.dratenix.loilonote.model.Timeline
import tv.dratenix.loilonote.model.TimelineAssignmentEntry
import tv.dratenix.loilonote.model.TimelineOnApi12
import tv.dratenix.loilonote.model.TimelineReplyEntry
import tv.dratenix.loilonote.model.TimelineShareEntry
import tv.dratenix.loilonote.model.TimelineSubmissionDocument
import tv.dratenix.loilonote.model.TimelineSubmissionEntry
import tv.dratenix.napis.getSharedItemsInCourse
import tv.dratenix.napis.getTimelineEntries
import tv.dratenix.promise.Promise
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedDateTimeISO8601
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsLong

/**
 * The response is converted to a JSON object promise and resolved with the same session data.
 * TimelineFetchCallback receives the session and the before cursor, so that cursor must be carried
 * along here.
 */
internal fun UserSessionCore.promiseGetTimeline(
    courseId: Long,
    before: Long?
): Promise<Timeline> {
    return this.promiseRunUserFunction { data ->
        data.value.client.getSharedItemsInCourse(data.value.token, courseId, before)
            .asJsonObject()
            .promise()
            .get(data)
    }.succeeded(TimelineFetchCallback(this, before))
}

/**
 * count, before and after all go to the API call, but only before is handed on to
 * TimelineEntriesCallback.
 */
internal fun UserSessionCore.promiseGetTimelineEntries(
    courseId: Long,
    count: Long?,
    before: Long?,
    after: Long?
): Promise<TimelineOnApi12> {
    return this.promiseRunUserFunction { data ->
        data.value.client.getTimelineEntries(data.value.token, courseId, count, before, after)
            .asJsonObject()
            .promise()
            .get(data)
    }.succeeded(TimelineEntriesCallback(this, before))
}

internal fun UserSessionCore.promiseGetReplyEntry(
    jsonObject: JsonObject
): Promise<TimelineReplyEntry> {
    // Each lookup is null-safe, so a missing reply object gives author id 0, empty strings and
    // zero counts instead of throwing.
    val reply = jsonObject.getNamedObject("reply")
    val author = reply?.getNamedObject("author")
    val authorIdNumber = author?.getNamedLong("id") ?: 0
    val commentSnapshotId = reply?.getNamedLong("comment_snapshot_id") ?: 0
    val repliedDocument = reply?.getNamedObject("replied_document")
    val document = repliedDocument?.getNamedObject("document")
    val documentIdNumber = document?.getNamedLong("id") ?: 0
    val extension = document?.getNamedString("extension") ?: ""
    val pageCount = document?.getNamedInt("page_count") ?: 0
    // This author belongs to the replied document and is separate from the reply author at author.
    // Only its id is kept, as documentAuthorId.
    val documentAuthor = repliedDocument?.getNamedObject("author")
    val documentAuthorId = documentAuthor?.getNamedLong("id") ?: 0
    val submissionNumber = reply?.getNamedLong("submission_number") ?: 0
    val submissionMessage = reply?.getNamedString("submission_message") ?: ""
    // Unlike the other fields, hide_author defaults to true when missing, so an incomplete reply
    // hides its author.
    val hideAuthor = reply?.getNamedBoolean("hide_author") ?: true

    // The user looked up here is the reply author, even when the id fell back to 0.
    // ReplyUserCallback gets every other parsed value, in this order.
    return this.promiseRetrieveUser(
        authorIdNumber
    ).succeeded(ReplyUserCallback(this, documentAuthorId, documentIdNumber, extension, pageCount, commentSnapshotId, submissionNumber, submissionMessage, hideAuthor))
}

internal fun UserSessionCore.promiseGetSubmissionEntry(
    jsonObject: JsonObject
): Promise<TimelineSubmissionEntry> {
    val submission = jsonObject.getNamedObject("submission")
    val document = submission?.getNamedObject("document")
    val documentIdNumber = document?.getNamedLong("id") ?: 0
    val extension = document?.getNamedString("extension") ?: ""
    val pageCount = document?.getNamedInt("page_count") ?: 0
    val author = submission?.getNamedObject("author")
    val authorIdNumber = author?.getNamedLong("id") ?: 0
    val submissionNumber = submission?.getNamedLong("submission_number") ?: 0
    val submissionMessage = submission?.getNamedString("submission_message") ?: ""
    val hideAuthor = submission?.getNamedBoolean("hide_author") ?: true
    // This is read from the submission object and not from the document. It is stored twice: in
    // the document and in the entry.
    val commentSnapshotId = submission?.getNamedLong("comment_snapshot_id") ?: 0

    return this.promiseRetrieveUser(
        authorIdNumber
    ).succeeded { params ->
        val author = params.value
        // defer wraps the construction so the success handler returns a promise, as the succeeded
        // chain expects.
        defer {
            val submissionDocument = TimelineSubmissionDocument(
                documentIdNumber,
                extension,
                pageCount,
                commentSnapshotId
            )
            TimelineSubmissionEntry(
                submissionDocument,
                author,
                submissionNumber,
                submissionMessage,
                hideAuthor,
                commentSnapshotId
            )
        }
    }
}

internal fun UserSessionCore.promiseGetAssignmentEntry(
    jsonObject: JsonObject
): Promise<TimelineAssignmentEntry> {
    val assignment = jsonObject.getNamedObject("assignment")
    val submissionNumber = assignment?.getNamedLong("submission_number") ?: 0
    val message = assignment?.getNamedString("message") ?: ""
    // expiry has no default and stays null when the assignment or the field is absent.
    val expiry = assignment?.getNamedDateTimeISO8601("expiry")
    val author = assignment?.getNamedObject("author")
    val authorIdNumber = author?.getNamedLong("id") ?: 0

    return this.promiseRetrieveUser(
        authorIdNumber
    ).succeeded { params ->
        val author = params.value
        defer {
            TimelineAssignmentEntry(
                submissionNumber,
                message,
                expiry,
                author
            )
        }
    }
}

internal fun UserSessionCore.promiseGetSharedEntry(
    jsonObject: JsonObject
): Promise<TimelineShareEntry> {
    val share = jsonObject.getNamedObject("share")
    val document = share?.getNamedObject("document")
    val documentIdNumber = document?.getNamedLong("id") ?: 0
    val extension = document?.getNamedString("extension") ?: ""
    val pageCount = document?.getNamedInt("page_count") ?: 0
    val author = share?.getNamedObject("author")
    val authorIdNumber = author?.getNamedLong("id") ?: 0
    // Each element goes through safeAsLong, and any element that converts to 0 is dropped, so [5,
    // 0, 7] yields [5, 7]. A missing array yields an empty list.
    val sharedWith = share?.getNamedArray("shared_with")
        ?.map { it.safeAsLong() }
        ?.filter { it != 0L }
        ?: emptyList()

    return this.promiseRetrieveUser(
        authorIdNumber
    ).succeeded(SharedEntryCallback(this, sharedWith, documentIdNumber, extension, pageCount))
}

/**
 * The returned promise finishes after SendDocumentTask, and the watch handler turns the outcome
 * into at most one SendDocumentEvent.
 */
private fun UserSessionCore.promiseSendDocument(ticket: SendDocumentTicket): Promise<Unit> {
    return promiseWhen(
        SendDocumentTask(
            this,
            ticket
        )
    ).watch(WATCH@{ params ->
        val result = params.asResult()
        // Cancellation is checked before the exception, so a canceled send posts no event even if
        // it also failed.
        if (result.cancelToken.isCanceled) {
            // 無視。
            return@WATCH
        }

        val exception = result.exception
        // A failed send posts FAILED, with null in the fourth argument and the exception attached.
        if (exception != null) {
            this.bus.post(
                SendDocumentEvent(
                    ticket.toAll,
                    params,
                    PublishState.FAILED,
                    null,
                    exception
                )
            )
            return@WATCH
        }

        this.bus.post(
            SendDocumentEvent(
                ticket.toAll,
                params,
                PublishState.SUCCEEDED
            )
        )
    })
}

/**
 * Each pass handles exactly one ticket, so sends never overlap, and tickets go out in queue order.
 */
internal fun UserSessionCore.promiseServeSendDocument(
    sendDocumentQueue: LinkedBlockingQueue<SendDocumentTicket>
): Promise<Unit> {
    return promiseRepeat {
        LoiLog.i("Wait next.")
        // take blocks the calling thread until a ticket arrives, so this loop waits without limit
        // on an empty queue.
        val ticket = sendDocumentQueue.take()
        // Resolving with the repeat's params ties the send to the loop's own promise state.
        this.promiseSendDocument(
            ticket
        ).get(
            it
        )
    }.until { params ->
        // Keeps serving after success or failure; stops only once canceled.
        defer {
            val result = params.asResult()

            // The if expression yields null only for a canceled result. The elvis run block turns
            // that null into true, which ends the repeat. Success and failure both yield false, so
            // the loop goes back to take.
            val isCanceled = if (result.cancelToken.isCanceled) {
                null
            } else {
                val exception = result.exception
                if (exception != null) {
                    LoiLog.e("Failed.", exception)
                    false
                } else {
                    LoiLog.i("Succeeded.")
                    false
                }
            } ?: run {
                LoiLog.i("Canceled.")
                true
            }

            isCanceled
        }
    }.watch {
        // This runs once, after the loop has ended through cancellation.
        LoiLog.i("Finish.")
    }
}
