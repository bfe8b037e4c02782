/*
 * Extension functions on UserSessionCore that run submission requests through
 * promiseRunUserFunction, whose lambda gets the session's client and token, and turn the JSON
 * replies into model objects. The list calls build a ServerClock from the reply's local and server
 * dates, so expiry and activity are judged against server time rather than the device clock.
 * Loading details walks the returned documents and looks up each author before collecting them.
 * Document submission runs as a loop that takes tickets from a blocking queue and posts a
 * SubmitDocumentEvent for each one, and the collective send-back calls process their sources
 * through promiseForEach while reporting a progress callback.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonArray
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.OpenSubmission
import tv.dratenix.loilonote.model.OpenSubmissionInfo
import tv.dratenix.loilonote.model.SubmissionDetails
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.SubmissionHeadline
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.model.SubmissionList
import tv.dratenix.loilonote.model.SubmissionReplyState
import tv.dratenix.loilonote.model.SubmissionUtils
import tv.dratenix.loilonote.model.SubmittedDocumentTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.napis.listSubmissionHeadlines
import tv.dratenix.napis.makeNewSubmissionInCourse2
import tv.dratenix.napis.deleteSubmission
import tv.dratenix.napis.getSubmissionDetailsInCourse
import tv.dratenix.napis.updateHideAuthorInSubmission
import tv.dratenix.napis.updateExpiryDateInSubmission
import tv.dratenix.napis.updateRevealAnswerInSubmission
import tv.dratenix.napis.updateMessageInSubmission
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedDateTimeISO8601
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

/**
 * Fetches one page of at most SUBMISSION_LIST_COUNT headlines, starting from the before cursor,
 * and returns it with the cursor for the next page. A clock passed by the caller is reused, so
 * every page of one listing shares the same server offset. Only when no clock is given is a new
 * one built from this reply.
 */
fun UserSessionCore.promiseListSubmissions(courseId: Long, before: Long?, serverClock: ServerClock?) = promiseRunUserFunction { it.value.client.listSubmissionHeadlines(it.value.token, courseId, before, SUBMISSION_LIST_COUNT).asJsonObject().promise().get(it) }
    .succeeded {
        val headlines = mutableListOf<SubmissionHeadline>()
        val body = it.value.body
        val serverClock = serverClock ?: ServerClock(it.value.localDate, it.value.serverDate)
        val serverNow = serverClock.serverNow
        val oldest = body.getNamedBoolean("oldest")
        for (submission in body.getNamedArray("submissions") ?: JsonArray()) {
            val submission = submission.safeAsJsonObject() ?: continue
            val number = submission.getNamedLong("submission_number")
            // An entry whose number reads as 0 cannot be addressed by later calls, so it is
            // skipped with a warning rather than listed.
            if (number == 0L) { LoiLog.w("No submission number."); continue }
            // Entries without a parsable timestamp are dropped as well, because the timestamp
            // becomes the headline's creation date.
            val date = submission.getNamedDateTimeISO8601("timestamp") ?: run { LoiLog.w("No submission timestamp."); continue }
            val message = submission.getNamedString("message") ?: ""
            val hideAuthor = submission.getNamedBoolean("hide_author")
            val revealAnswer = submission.getNamedRevealAnswer("reveal_answer")
            val submitted = submission.getNamedBoolean("submitted")
            val submitDate = submission.getNamedDateTimeISO8601("submit_date")
            val expiryDate = submission.getNamedDateTimeISO8601("expiry")
            val headline = SubmissionHeadline(courseId, number, message, date, expiryDate, submitted, submitDate, hideAuthor, revealAnswer, serverNow)
            headlines += headline
        }
        // Taken before sorting: the last entry of a full page marks where the next query starts.
        val moreHead = if (oldest) null else {
            // A cursor exists only when the server did not flag this page as the oldest and a full
            // page survived parsing. For example, with a count of 20 and 20 usable entries, entry
            // 19's number is the cursor. If two entries were skipped, 18 remain and no cursor is
            // set, even though the server sent a full page.
            if (headlines.size >= SUBMISSION_LIST_COUNT) headlines[SUBMISSION_LIST_COUNT - 1] else null
        }
        headlines.sortWith(SubmissionHeadline.comparator)
        // The first flag is true only for a query without a before cursor, which lets the caller
        // tell a fresh listing from an appended page.
        deferSuccess(SubmissionList(before == null, oldest, serverClock, headlines, moreHead?.number))
    }

/**
 * Asks the server for a single headline and keeps it only if it is still active at server time.
 * The result therefore holds at most one open submission.
 */
fun UserSessionCore.promiseListOpenSubmissions(courseId: Long) = promiseRunUserFunction { it.value.client.listSubmissionHeadlines(it.value.token, courseId, null, 1).asJsonObject().promise().get(it) }
    .succeeded {
        val body = it.value.body
        val serverClock = ServerClock(it.value.localDate, it.value.serverDate)
        val serverNow = serverClock.serverNow
        val debounces = arrayListOf<OpenSubmission>()
        for (submission in body.getNamedArray("submissions") ?: JsonArray()) {
            val submission = submission.safeAsJsonObject() ?: continue
            val number = submission.getNamedLong("submission_number")
            if (number == 0L) continue
            // Submissions without an expiry are never treated as open, so an entry with no
            // deadline is left out here.
            val expiry = submission.getNamedDateTimeISO8601("expiry") ?: continue
            // Activity is checked against serverNow rather than the device time, so a device with
            // a wrong clock still sees the same open window as the server.
            if (!SubmissionUtils.checkActive(serverNow, expiry)) continue
            val message = submission.getNamedString("message") ?: ""
            val submitted = submission.getNamedBoolean("submitted")
            debounces.add(OpenSubmission(number, message, expiry, submitted, serverNow))
        }
        debounces.sortWith(OpenSubmission.comparator)
        deferSuccess(OpenSubmissionInfo(courseId, serverClock, debounces))
    }

fun UserSessionCore.promiseMakeNewSubmission(courseId: Long, message: String, expiry: Date? = null, hideAuthor: Boolean? = null, revealAnswer: RevealAnswer? = null) = promiseRunUserFunction {
        it.value.client.makeNewSubmissionInCourse2(it.value.token, courseId, message, expiry, hideAuthor, revealAnswer).asJsonObject().promise().get(it)
    }.succeeded {
        // The headline is built inside defer, so an exception while reading the reply fails the
        // returned promise instead of escaping the callback.
        defer {
            val body = it.value.body
            val serverClock = ServerClock(it.value.localDate, it.value.serverDate)
            val serverNow = serverClock.serverNow
            val number = body.getNamedLong("submission_number")
            // The list is not re-fetched: the headline is built locally from the request
            // arguments, with the server time as its creation date, not submitted, and the
            // requested flags (author shown and RevealAnswer.NO when not given).
            val headline = SubmissionHeadline(courseId, number, message, serverNow, expiry, false, null, hideAuthor ?: false, revealAnswer ?: RevealAnswer.NO, serverNow)
            SubmissionHeadlineAndClock(serverClock, headline)
        }
    }

/**
 * The delete reply has no body, and exchange(Unit) turns its result into Unit.
 */
fun UserSessionCore.promiseDeleteSubmission(courseId: Long, submissionNumber: Long) = promiseRunUserFunction { it.value.client.deleteSubmission(it.value.token, courseId, submissionNumber).noBody().promise().get(it) }.exchange(Unit)

/**
 * Loads a submission's message and flags, then turns each submitted document into a
 * SubmittedDocumentTag with its author resolved. The final SubmissionDetails is built only after
 * promiseForEach has finished, so it holds every document that was parsed.
 */
fun UserSessionCore.promiseGetSubmissionDetails(courseId: Long, submissionNumber: Long) = promiseRunUserFunction { it.value.client.getSubmissionDetailsInCourse(it.value.token, courseId, submissionNumber).asJsonObject().promise().get(it) }
    .succeeded { documents ->
        val body = documents.value.body
        val message = body.getNamedString("message") ?: ""
        val hideAuthor = body.getNamedBoolean("hide_author")
        val revealAnswer = body.getNamedRevealAnswer("reveal_answer")
        val submissionsJson = body.getNamedArray("submissions") ?: JsonArray()
        // The ArrayList is passed as the loop operand and filled through elem.operand. Elements
        // that are not JSON objects continue the loop without adding anything.
        promiseForEach(submissionsJson, ArrayList<SubmittedDocumentTag>()) { elem ->
            val submission = elem.value.safeAsJsonObject() ?: return@promiseForEach deferSuccess(ForEachOp.CONTINUE)
            val documentId = submission.getNamedLong("id")
            val pageCount = submission.getNamedInt("page_count")
            val authorId = submission.getNamedLong("author_id")
            val timestamp = submission.getNamedDateTimeISO8601("timestamp")
            val documentUrl = submission.getNamedString("document_url")
            val documentThumbnail = submission.getNamedObject("document_thumbnail")?.let {
                DocumentThumbnailUrls(it.getNamedLong("generation"), it.getNamedString("small"), it.getNamedString("medium"))
            }
            val annotationThumbnail = submission.getNamedObject("annotation_thumbnail")?.let {
                DocumentThumbnailUrls(it.getNamedLong("generation"), it.getNamedString("small"), it.getNamedString("medium"))
            }
            val replyStatus = submission.getNamedObject("reply_status")?.let {
                SubmissionReplyState(it.getNamedBoolean("done"), it.getNamedBoolean("annotation_layer_updated"), it.getNamedBoolean("extension_layer_updated"))
            }
            // A failed author lookup does not fail the details. It is logged, and a UserTag that
            // carries only the id stands in, so the document is still listed.
            promiseRetrieveUser(authorId).failed {
                LoiLog.w("Could not get a author user info.", it.exception)
                deferSuccess(UserTag(id = authorId))
            }.succeeded {
                elem.operand.add(SubmittedDocumentTag(documentId, pageCount, it.value, timestamp, false, documentUrl, documentThumbnail, annotationThumbnail, replyStatus))
                deferSuccess(ForEachOp.CONTINUE)
            }.get(elem)
        }.succeeded {
            // Here it.value is the operand list that the loop above filled.
            deferSuccess(SubmissionDetails(courseId, submissionNumber, message, hideAuthor, revealAnswer, it.value))
        }.get(documents)
    }

/**
 * Runs one submit ticket and reports its outcome on the bus. A failure posts FAILED with the
 * exception, and a success posts SUCCEEDED. A canceled run posts nothing, so listeners are not
 * told about submissions the user aborted.
 */
private fun UserSessionCore.promiseSubmitDocument(courseChannel: AtomicReference<SafeCourseChannel?>, ticket: SubmitDocumentTicket) = promiseWhen(PromiseSubmitDocumentLambda(this, ticket, courseChannel)).watch {
        val result = it.asResult()
        if (!result.cancelToken.isCanceled) {
            val e = result.exception
            if (e != null) {
                bus.post(SubmitDocumentEvent(it, PublishState.FAILED, null, e))
            } else {
                bus.post(SubmitDocumentEvent(it, PublishState.SUCCEEDED))
            }
        }
    }

/**
 * Serves the submit queue for as long as the promise lives, one ticket at a time. The until step
 * returns true only when the run was canceled. A failed ticket is logged and the loop goes on to
 * take the next one.
 */
fun UserSessionCore.promiseServeSubmitDocument(courseChannel: AtomicReference<SafeCourseChannel?>, submitDocumentQueue: LinkedBlockingQueue<SubmitDocumentTicket>) = promiseRepeat {
    LoiLog.i("Wait next.")
    // take() blocks the thread running this step until a ticket is queued, so the loop waits for
    // work instead of polling.
    val ticket = submitDocumentQueue.take()
    promiseSubmitDocument(courseChannel, ticket).get(it)
}.until {
    defer {
        val result = it.asResult()
        if (result.cancelToken.isCanceled) {
            LoiLog.i("Canceled.")
            true
        } else {
            val e = result.exception
            // Returning false after a failure keeps the server loop alive. Each ticket's failure
            // has already been reported through SubmitDocumentEvent.
            if (e != null) {
                LoiLog.e("Failed.", e)
                false
            } else {
                LoiLog.i("Succeeded.")
                false
            }
        }
    }
}.watch { LoiLog.i("Finish.") }

/**
 * Fire-and-forget update that runs on the SUBMISSION_UPDATER executor and returns nothing to the
 * caller. Its failures reach the user only through an ExceptionEvent on the bus, and cancellation
 * stays silent.
 */
fun UserSessionCore.updateHideAuthorInSubmission(courseId: Long, submissionNumber: Long, hideAuthor: Boolean) {
    // With a token apiVersion below 5, the request is not sent and the update counts as a success.
    promiseRunUserFunction { if (it.value.token.apiVersion < 5) deferSuccess(Unit) else it.value.client.updateHideAuthorInSubmission(it.value.token, courseId, submissionNumber, hideAuthor).noBody().promise().exchange(Unit).get(it) }
        .finish {
            val result = it.asResult()
            if (!result.cancelToken.isCanceled) {
                val e = result.exception
                if (e != null) {
                    LoiLog.w("Failed to update author name visibility in the submission.", e)
                    bus.post(ExceptionEvent(e))
                }
            }
        }
        .submitOn(UserSessionCore.SUBMISSION_UPDATER)
}

/**
 * Resolves to the expiryDate that was sent, so the caller can apply the value it set without
 * reading it back from the server.
 */
fun UserSessionCore.promiseUpdateExpiryDateInSubmission(courseId: Long, submissionNumber: Long, expiryDate: Date) = promiseRunUserFunction {
        it.value.client.updateExpiryDateInSubmission(it.value.token, courseId, submissionNumber, expiryDate).noBody().promise().exchange(expiryDate).get(it)
    }

/**
 * As with the expiry update, it resolves to the revealAnswer that was sent.
 */
fun UserSessionCore.promiseUpdateRevealAnswerInSubmission(courseId: Long, submissionNumber: Long, revealAnswer: RevealAnswer) = promiseRunUserFunction {
        it.value.client.updateRevealAnswerInSubmission(it.value.token, courseId, submissionNumber, revealAnswer).noBody().promise().exchange(revealAnswer).get(it)
    }

/**
 * As with the expiry update, it resolves to the message that was sent.
 */
fun UserSessionCore.promiseUpdateMessageInSubmission(courseId: Long, submissionNumber: Long, message: String) = promiseRunUserFunction {
        it.value.client.updateMessageInSubmission(it.value.token, courseId, submissionNumber, message).noBody().promise().exchange(message).get(it)
    }

/**
 * Runs SendBackWhenLambda for one author's clips, and exchange(Unit) drops the lambda's result.
 */
fun UserSessionCore.promiseStandardSendBack(courseId: Long, author: UserTag, documentClips: DocumentClips, onProgress: (Transfer<Progress>) -> Unit) = promiseWhen(SendBackWhenLambda(this, documentClips, onProgress, author, courseId)).exchange(Unit)

/**
 * Runs QuickSendBackFunction for one document by its id and page count, and its result is replaced
 * with Unit.
 */
fun UserSessionCore.promiseQuickSendBack(documentId: Long, pageCount: Int, author: UserTag, onProgress: (Transfer<Progress>) -> Unit) = promiseWhen(QuickSendBackFunction(this, documentId, author, onProgress, pageCount)).exchange(Unit)

/**
 * Sends clips back to every source in turn. Each source's clips are fetched first and then sent
 * back with promiseStandardSendBack. The progress callbacks of the inner calls are empty lambdas,
 * so only the per-source progress reaches onProgress.
 */
fun UserSessionCore.promiseCollectiveStandardSendBack(courseId: Long, targetSources: ArrayList<SubmissionDocumentSource>, onProgress: (Transfer<Progress>) -> Unit): Promise<Unit> {
    // index is captured by the loop lambda and counts the sources started so far. With three
    // sources, progress reports 0/3, 1/3 and 2/3, each before its source begins, and 3/3 is never
    // reported here.
    var index = 0
    return promiseForEach(targetSources) { forEachParams ->
        onProgress(Transfer(forEachParams, SimpleProgress(index++, targetSources.size)))
        val source = forEachParams.value
        val author = source.author
        // The send-back is chained after getting the clips so that it receives that step's value.
        // The loop continues only after it succeeds.
        source.promiseGetClips(context) { }.succeeded { getClipsResult ->
            promiseStandardSendBack(courseId, author, getClipsResult.value) { }.succeeded { deferSuccess(ForEachOp.CONTINUE) }.get(getClipsResult)
        }.get(forEachParams)
    }
}

/**
 * Quick-sends every source in turn from its id, page count and author, with no clip fetch.
 * Progress is counted the same way as in promiseCollectiveStandardSendBack.
 */
fun UserSessionCore.promiseCollectiveQuickSendBack(targetSources: ArrayList<SubmissionDocumentSource>, onProgress: (Transfer<Progress>) -> Unit): Promise<Unit> {
    var index = 0
    return promiseForEach(targetSources) { forEachParams ->
        onProgress(Transfer(forEachParams, SimpleProgress(index++, targetSources.size)))
        val source = forEachParams.value
        // The loop continues only after this source's quick send-back succeeds. Its own progress
        // callback is an empty lambda.
        promiseQuickSendBack(source.id, source.pageCount, source.author) { }.succeeded { deferSuccess(ForEachOp.CONTINUE) }.get(forEachParams)
    }
}
