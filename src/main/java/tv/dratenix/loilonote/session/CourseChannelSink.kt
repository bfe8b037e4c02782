/*
 * Routes one course's server notifications to handlers chosen by their "action" field. Some
 * handlers post session bus events at once. Others queue work through runInSequence, which runs
 * each task on the serial scheduler stored under this course's key, so those tasks run one at a
 * time, and keeps each task's canceller in running until it finishes. The SafeCourseChannel list
 * is guarded by channelsLock, and queued tasks check isClosed under that lock before writing to
 * channels. close() cancels pending tasks and schedules one last state reset on the same
 * scheduler.
 */
package tv.dratenix.loilonote.session

import android.support.v4.util.ArrayMap
import com.google.gson.JsonObject
import java.io.Closeable
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.loilonote.model.DistributedEvent
import tv.dratenix.loilonote.model.DocumentAnnotationLayerUpdatedEvent
import tv.dratenix.loilonote.model.DocumentAnnotationThumbnailUpdatedEvent
import tv.dratenix.loilonote.model.DocumentExtensionLayerUpdatedEvent
import tv.dratenix.loilonote.model.DocumentThumbnailUpdatedEvent
import tv.dratenix.loilonote.model.OpenSubmissionInfo
import tv.dratenix.loilonote.model.RepliedEvent
import tv.dratenix.loilonote.model.SentEvent
import tv.dratenix.loilonote.model.ShareType
import tv.dratenix.loilonote.model.SubmissionAction
import tv.dratenix.loilonote.model.SubmissionChangedEvent
import tv.dratenix.loilonote.model.SubmissionMessageEvent
import tv.dratenix.loilonote.model.SubmitReceivedEvent
import tv.dratenix.loilonote.model.SubmittedDocumentTag
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.UserStatusChangedEvent
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.WillBeDistributedEvent
import tv.dratenix.loilonote.model.WillBeSentEvent
import tv.dratenix.loilonote.util.concurrent.SerialSchedulerMap
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.Promise
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedDateTimeISO8601
import tv.dratenix.utils.kotlin.getNamedDouble
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsLong

/**
 * Relays course notifications to its channels and the session bus. Every handler is run through
 * runInSequence, and close() stops later writes to the channels.
 */
class CourseChannelSink(val session: UserSessionCore, val networkAdapterAcceralator: NetworkAdapterAcceralator, val courseId: Long): Closeable {
    var subscribed = false

    /**
     * Scheduler key shared by every task of this course; for courseId 42 it is "course/42".
     * runInSequence and close() both look the scheduler up by it, so close()'s reset is queued
     * behind tasks already on it.
     */
    private val key = "course/${courseId}"

    /**
     * Set once by close(). runInSequence and the queued tasks read it under channelsLock, so once
     * it is set no new task is queued and queued tasks leave the channels alone.
     */
    internal val isClosed = AtomicBoolean()
    /**
     * Becomes true after course info has been imported into the channels; nothing in this class
     * clears it.
     */
    internal val isInfoLoaded = AtomicBoolean()
    /**
     * True once an open-submission list has been stored in the channels; unsafeResetState clears
     * it. DeleteSubmissionInfoWhenLambda reads it to choose between reloading the list from the
     * server and removing one entry locally.
     */
    internal val isSubmissionsLoaded = AtomicBoolean()

    /**
     * Guards channels. runInSequence also holds it while it checks isClosed and adds to running,
     * and close() holds it while it sets isClosed and cancels, so a task is either refused or
     * cancelled.
     */
    internal val channelsLock = ReentrantLock()
    /**
     * Cancellers of queued tasks. Each one removes itself in its finish callback, and close()
     * cancels and clears whatever is left. Iteration over a CopyOnWriteArrayList works on a
     * snapshot, so those removals can run without channelsLock while close() iterates.
     */
    internal val running = CopyOnWriteArrayList<Canceller>()
    /**
     * removeMissingAllChannels replaces the whole list, so read it only under channelsLock.
     */
    internal var channels = ArrayList<SafeCourseChannel>()

    /**
     * Read under the lock so the answer matches concurrent add and remove calls.
     */
    val hasNoChannels
    get() = channelsLock.withLock {
        channels.isEmpty()
    }

    /**
     * A new channel copies course info from the first registered channel, so it needs no request
     * of its own. If the list is empty or that channel has no info to export, nothing is copied
     * and no event is posted.
     */
    fun addChannel(channel: SafeCourseChannel) {
        var shouldNotifyInfo = false

        channelsLock.withLock {
            if (channels.isNotEmpty()) {
                val courseInfo = channels.first().exportInfo()

                if (courseInfo != null) {
                    channel.importInfo(courseInfo)
                    shouldNotifyInfo = true
                }
            }

            channels.add(channel)
        }

        // Posted after the lock is released, so bus subscribers don't run while channelsLock is
        // held.
        if (shouldNotifyInfo) {
            session.bus.post(CourseInfoEvent(channel.courseId, CourseInfoEvent.Action.LOAD))
        }
    }

    /**
     * Uses the list's contains check, which compares by equals.
     */
    fun containsChannel(channel: SafeCourseChannel) = channelsLock.withLock {
        channels.contains(channel)
    }

    /**
     * First half of a mark-and-sweep. Every channel is flagged here, and removeMissingAllChannels
     * later drops every channel whose flag is still set. Any channel that should stay must have
     * its flag cleared in between.
     */
    fun setMissingAllChannels() {
        channelsLock.withLock {
            channels.forEach { it.missingInBackground = true }
        }
    }

    /**
     * Builds a new list of the channels that are not flagged and assigns it to channels.
     */
    fun removeMissingAllChannels() {
        channelsLock.withLock {
            val filter = channels.filter { !it.missingInBackground }
            channels = ArrayList(filter)
        }
    }

    /**
     * Queues f on this course's serial scheduler. Once the sink is closed, the task is dropped
     * without being run. The canceller is stored in running so close() can cancel the task, and
     * the finish callback removes it again.
     */
    private fun runInSequence(f: () -> Promise<Unit>) {
        channelsLock.withLock {
            if (isClosed.get()) {
                return
            }

            // The canceller exists only after submit() returns, so it is stored here for the
            // finish callback to read.
            val reference = AtomicReference<Canceller>()
            val canceller = promiseWhen<Unit> {
                // Tasks of the same course share one serial scheduler, so they run one after another.
                val scheduler = it.scope.push(session.serialSchedulerMap.get(key)) as SerialSchedulerMap.ScopedScheduler

                // f() is called inside the when-block, and its promise is awaited on the course
                // scheduler taken from the pushed scope.
                f().getOn(scheduler.get(), it)
            }.finish {
                running.remove(reference.get())
            }.submit()

            reference.set(canceller)
            running += canceller
        }
    }

    /**
     * Lists the course's open submissions. LoadOpenSubmissionsCallback then stores the result in
     * every channel, sets isSubmissionsLoaded and posts an update. Course info loading,
     * refreshSubmissionInfo and the delete path all use it.
     */
    internal fun promiseLoadOpenSubmissions(): Promise<Unit> {
        // The callback stores the result into the channels once the request resolves.
        val callback = LoadOpenSubmissionsCallback(this)

        return session.promiseListOpenSubmissions(courseId)
                .succeeded(callback)
    }

    /**
     * Fetches the current screen-sharing command. When there is one, it is posted, and short
     * polling is turned off for End and on for any other command. A null value posts nothing and
     * leaves polling as it was. The step succeeds with Unit in both cases.
     */
    private fun promiseSyncScreenSharing(): Promise<Unit> {
        return session.promiseGetScreenSharingCommand(courseId)
            .succeeded {
                it.value?.let { command ->
                    session.bus.post(ScreenSharingEvent(courseId, command))

                    if (command is ScreenSharingCommands.End) {
                        networkAdapterAcceralator.endShortPolling()
                    } else {
                        networkAdapterAcceralator.startShortPolling()
                    }
                }

                deferSuccess(Unit)
            }
    }

    /**
     * Chain: fetch info, import it into every channel, set isInfoLoaded, post LOAD, load open
     * submissions, then sync screen sharing. If the sink closed while the request was running,
     * this step returns early and skips the import, the flag, the event and the submissions load.
     */
    internal fun promiseGetAndImportCourseInfo(): Promise<Unit> {
        return session.promiseGetCourseInfo(courseId)
            .succeeded {
                channelsLock.withLock {
                    if (isClosed.get()) {
                        return@succeeded deferSuccess(Unit)
                    }

                    channels.forEach { channel -> channel.importInfo(it.value) }
                }

                isInfoLoaded.set(true)

                session.bus.post(CourseInfoEvent(courseId, CourseInfoEvent.Action.LOAD))

                // get(it) makes this step wait on the submissions load, so the screen-sharing sync
                // starts after submissions are stored.
                promiseLoadOpenSubmissions().get(it)
            }
            .succeeded { promiseSyncScreenSharing().get(it) }
    }

    /**
     * Public entry point: queues a full reload of course info and everything that follows from it.
     */
    fun refreshCourseInfo() {
        runInSequence { promiseGetAndImportCourseInfo() }
    }

    /**
     * Changes the message of one submission in every channel as a queued task, so the change keeps
     * its order with list reloads and deletions.
     */
    private fun updateSubmissionInfo(submissionId: Long, message: String) {
        runInSequence {
            promiseWhen<Unit> {
                channelsLock.withLock {
                    if (!isClosed.get()) {
                        channels.forEach { channel -> channel.updateSubmissionInfo(submissionId, message) }
                    }
                }

                deferSuccess(Unit)
            }
        }
    }

    /**
     * Queues DeleteSubmissionInfoLambda, which either reloads the list or deletes the entry
     * locally.
     */
    private fun deleteSubmissionInfo(submissionNumber: Long) = runInSequence(DeleteSubmissionInfoLambda(this, submissionNumber))

    /**
     * Queues a full reload of the open-submission list.
     */
    private fun refreshSubmissionInfo() {
        runInSequence { promiseLoadOpenSubmissions() }
    }

    /**
     * Sets the tunnel flag on every channel and posts TUNNEL_ENABLE only if at least one channel's
     * returned value differs from isEnabled. For example, with two channels that return true and
     * isEnabled true, no event is posted.
     */
    private fun updateTunnelEnabled(isEnabled: Boolean) {
        runInSequence {
            promiseWhen<Unit> {
                var isChanged = false

                channelsLock.withLock {
                    if (isClosed.get()) {
                        return@promiseWhen deferSuccess(Unit)
                    }

                    channels.forEach { channel ->
                        if (channel.getAndSetTunnelEnabled(isEnabled) != isEnabled) {
                            isChanged = true
                        }
                    }
                }

                // Posted after the lock is released, as in addChannel.
                if (isChanged) {
                    session.bus.post(CourseInfoEvent(courseId, CourseInfoEvent.Action.TUNNEL_ENABLE))
                }

                deferSuccess(Unit)
            }
        }
    }

    /**
     * Posts a received submission of the given publisher.
     */
    private fun handleSubmitNotification(
            publisher: Long,
            submissionNumber: Long,
            documentId: Long,
            pageCount: Int,
            timestamp: Date
    ) = runInSequence(HandleSubmitNotificationLambda(
            this,
            publisher,
            submissionNumber,
            documentId,
            pageCount,
            timestamp
    ))

    /**
     * Posts the changed status of the given user.
     */
    private fun handleUserStatusChangeNotification(userId: Long, status: UserStatus) = runInSequence(HandleUserStatusChangeLambda(this, userId, status))

    /**
     * Same pattern as updateTunnelEnabled, but for the screen lock flag and the SCREEN_LOCK event.
     */
    private fun updateScreenLocked(isLocked: Boolean) {
        runInSequence {
            promiseWhen<Unit> {
                var isChanged = false

                channelsLock.withLock {
                    if (isClosed.get()) {
                        return@promiseWhen deferSuccess(Unit)
                    }

                    channels.forEach { channel ->
                        if (channel.getAndSetScreenLocked(isLocked) != isLocked) {
                            isChanged = true
                        }
                    }
                }

                if (isChanged) {
                    session.bus.post(CourseInfoEvent(courseId, CourseInfoEvent.Action.SCREEN_LOCK))
                }

                deferSuccess(Unit)
            }
        }
    }

    /**
     * One handler per notification action. Handlers that only read the payload post on the calling
     * thread at once. Handlers that touch channels or need a user lookup queue a task, so their
     * effects can come after later direct events.
     */
    private val handlers = ArrayMap<String, (JsonObject) -> Unit>().apply {
        // Acts only if the signed-in user's id is in send_to; a missing send_to does nothing.
        // duration is read in seconds and rounded to milliseconds, so 1.5 becomes 1500. Upload
        // types other than SEND and DISTRIBUTE are ignored.
        put("uploading") {
            it.getNamedArray("send_to")?.map { it.safeAsLong() }?.let { targetUserIds ->
                if (session.signedInUser.user.userId in targetUserIds) {
                    it.getNamedUploadingType("uploading_type")?.let { uploadingType ->
                        val duration = Math.round(it.getNamedDouble("duration") * 1000.0)

                        when (uploadingType) {
                            ShareType.SEND -> {
                                session.bus.post(WillBeSentEvent(courseId, duration))
                            }
                            ShareType.DISTRIBUTE -> {
                                session.bus.post(WillBeDistributedEvent(courseId, duration))
                            }
                            else -> {
                                // NOP
                            }
                        }
                    }
                }
            } ?: Unit
        }
        // Ignores shares by the signed-in user, and posts SentEvent only when that user is in
        // share_user_ids.
        put("share") {
            val userId = it.getNamedLong("publisher")

            if (userId == session.signedInUser.user.userId) {
                return@put
            }

            it.getNamedArray("share_user_ids")?.map { it.safeAsLong() }?.let { targetUserIds ->
                if (session.signedInUser.user.userId in targetUserIds) {
                    val fileId = it.getNamedLong("file")

                    session.bus.post(SentEvent(courseId, fileId))
                }
            } ?: Unit
        }
        // Every member except the publisher gets DistributedEvent; there is no recipient filter.
        put("distribute") {
            val userId = it.getNamedLong("publisher")

            if (userId == session.signedInUser.user.userId) {
                return@put
            }

            val fileId = it.getNamedLong("file")

            session.bus.post(DistributedEvent(courseId, fileId))
        }
        // A missing timestamp falls back to the current time. The work is queued because it first
        // looks up the publisher.
        put("submit") {
            val submissionId = it.getNamedLong("submission_number")
            val userId = it.getNamedLong("publisher")
            val fileId = it.getNamedLong("file")
            val pages = it.getNamedInt("page_count")
            val timestamp = it.getNamedDateTimeISO8601("timestamp") ?: Date()

            handleSubmitNotification(userId, submissionId, fileId, pages, timestamp)
        }
        // Only NEW, UPDATE_MESSAGE and DELETE are handled. NEW queues a list reload but posts its
        // events at once, so subscribers may see them before the channels hold the new list.
        put("submission") {
            it.getNamedSubmissionAction("submission_action")?.let { action ->
                if (action == SubmissionAction.NEW) {
                    val submissionId = it.getNamedLong("current_submission_number")
                    val message = it.getNamedString("submission_message").orEmpty()
                    val answer = it.getNamedRevealAnswer("reveal_answer")
                    val isAnonymous = it.getNamedBoolean("hide_author")
                    val expiryDate = it.getNamedDateTimeISO8601("expiry")
                    val previousSubmissionId = it.getNamedLong("replace")

                    refreshSubmissionInfo()

                    // A replace value of zero posts no DELETE; any other value is posted as a
                    // deleted submission before the new one's UPDATE.
                    if (previousSubmissionId != 0L) {
                        session.bus.post(SubmissionChangedEvent(courseId, SubmissionChangedEvent.Action.DELETE, previousSubmissionId))
                    }

                    session.bus.post(SubmissionChangedEvent(courseId, SubmissionChangedEvent.Action.UPDATE, submissionId, message, expiryDate, isAnonymous, answer))
                } else if (action == SubmissionAction.UPDATE_MESSAGE) {
                    val message = it.getNamedString("submission_message").orEmpty()
                    val submissionId = it.getNamedLong("current_submission_number")

                    // Patches only the message locally instead of reloading the whole list.
                    updateSubmissionInfo(submissionId, message)
                    session.bus.post(SubmissionChangedEvent(courseId, SubmissionChangedEvent.Action.UPDATE, submissionId, message))
                } else if (action == SubmissionAction.DELETE) {
                    // DELETE reads submission_number, while the other two actions read
                    // current_submission_number.
                    val submissionId = it.getNamedLong("submission_number")

                    deleteSubmissionInfo(submissionId)
                    session.bus.post(SubmissionChangedEvent(courseId, SubmissionChangedEvent.Action.DELETE, submissionId))
                }
            }
        }
        // Each field is read only when its key is present, and an absent key stays null in the
        // event. A new expiry triggers a full reload, which also picks up any message change.
        // Without an expiry, a message is patched locally. With neither, only the event is posted.
        put("update_submission") {
            val submissionId = it.getNamedLong("submission_number")
            val message = if (it.has("message")) it.getNamedString("message") else null
            val expiryDate = if (it.has("expiry")) it.getNamedDateTimeISO8601("expiry") else null
            val isAnonymous = if (it.has("hide_author")) it.getNamedBoolean("hide_author") else null
            val answer = if (it.has("reveal_answer")) it.getNamedRevealAnswer("reveal_answer") else null

            if (expiryDate != null) {
                refreshSubmissionInfo()
            } else if (message != null) {
                updateSubmissionInfo(submissionId, message)
            }

            session.bus.post(SubmissionChangedEvent(courseId, SubmissionChangedEvent.Action.UPDATE, submissionId, message, expiryDate, isAnonymous, answer))
        }
        // Queued so the flag change keeps its order with other channel updates.
        put("enable_tunnel") {
            val isTunnelEnabled = it.getNamedBoolean("enabled")

            updateTunnelEnabled(isTunnelEnabled)
        }
        // Queued for the same reason as enable_tunnel.
        put("screen_lock") {
            val isScreenLocked = it.getNamedBoolean("value")

            updateScreenLocked(isScreenLocked)
        }
        // "ready" needs an id and passes state through as the rejected flag. Any other type goes
        // to ScreenSharingCommands.parse, and a null result is ignored. For parsed commands,
        // polling is switched the same way as in promiseSyncScreenSharing.
        put("screen_sharing") {
            when (it.getNamedString("type")) {
                "ready" -> {
                    val id = it.getNamedString("id") ?: return@put
                    val sender = it.getNamedLong("user")
                    val isRejected = it.getNamedBoolean("state")

                    session.bus.post(ScreenSharingReadyEvent(courseId, id, sender, isRejected))
                }
                else -> {
                    ScreenSharingCommands.parse(session.clientId, session.signedInUser.user.userId, courseId, it)?.let { command ->
                        session.bus.post(ScreenSharingEvent(courseId, command))

                        if (command is ScreenSharingCommands.End) {
                            networkAdapterAcceralator.endShortPolling()
                        } else {
                            networkAdapterAcceralator.startShortPolling()
                        }
                    }
                }
            }
        }
        // The data object is passed on as its JSON text. A payload without data is dropped.
        put("document_annotation_layer_update") {
            val layer = it.getNamedObject("data")?.toString() ?: return@put

            val userId = it.getNamedLong("author")
            val documentId = it.getNamedLong("document")
            val pageNumber = it.getNamedInt("index")

            session.bus.post(DocumentAnnotationLayerUpdatedEvent(courseId, documentId, pageNumber, userId, layer))
        }
        // Same as the annotation layer handler, but posts an extension layer event.
        put("document_extension_layer_update") {
            val layer = it.getNamedObject("data")?.toString() ?: return@put

            val userId = it.getNamedLong("author")
            val documentId = it.getNamedLong("document")
            val pageNumber = it.getNamedInt("index")

            session.bus.post(DocumentExtensionLayerUpdatedEvent(courseId, documentId, pageNumber, userId, layer))
        }
        // generation is passed through unchanged.
        put("update_document_thumbnail") {
            val documentId = it.getNamedLong("document")
            val pageNumber = it.getNamedInt("index")
            val generation = it.getNamedLong("generation")

            session.bus.post(DocumentThumbnailUpdatedEvent(courseId, documentId, pageNumber, generation))
        }
        // Same fields as the document thumbnail handler, posted as an annotation thumbnail event.
        put("update_annotation_layer_thumbnail") {
            val documentId = it.getNamedLong("document")
            val pageNumber = it.getNamedInt("index")
            val generation = it.getNamedLong("generation")

            session.bus.post(DocumentAnnotationThumbnailUpdatedEvent(courseId, documentId, pageNumber, generation))
        }
        // Changes to the signed-in user's own status are ignored. Other changes are queued because
        // the user is looked up first.
        put("user_status_change") {
            val userId = it.getNamedLong("user_id")

            if (session.signedInUser.user.userId == userId) {
                return@put run {}
            }

            val status = it.getNamedUserStatus("status")

            handleUserStatusChangeNotification(userId, status)
        }
        // Acts only when the reply is addressed to the signed-in user and was not published by
        // that user. page_count is passed as the page number.
        put("reply") {
            val myId = it.getNamedLong("to")
            val userId = it.getNamedLong("publisher")

            if (myId != session.signedInUser.user.userId || userId == myId) {
                return@put
            }

            val fileId = it.getNamedLong("file")
            val page = it.getNamedInt("page_count")
            val snapshotId = it.getNamedLong("snapshot_id")

            session.bus.post(RepliedEvent(courseId, fileId, page, snapshotId))
        }
    }

    /**
     * A missing or unknown action finds no handler and is ignored.
     */
    fun handleNotifications(data: JsonObject) {
        val action = data.getNamedString("action")
        val handler = handlers[action]

        handler?.invoke(data)
    }

    /**
     * Clears the tunnel and screen lock flags on channels that have course info, ends screen
     * sharing and short polling, and empties the submission info. resetState and close() both run
     * it as a task on the course scheduler.
     */
    internal fun unsafeResetState() {
        var shouldNotifyInfo = false

        channelsLock.withLock {
            channels.forEach {
                if (it.courseInfo != null) {
                    if (it.getAndSetTunnelEnabled(false)) {
                        shouldNotifyInfo = true
                    }

                    if (it.getAndSetScreenLocked(false)) {
                        shouldNotifyInfo = true
                    }
                }
            }
        }

        // If any flag was set, both events are posted, even when only one flag changed.
        if (shouldNotifyInfo) {
            session.bus.post(CourseInfoEvent(courseId, CourseInfoEvent.Action.SCREEN_LOCK))
            session.bus.post(CourseInfoEvent(courseId, CourseInfoEvent.Action.TUNNEL_ENABLE))
        }

        // Posted every time, even when no sharing was active.
        session.bus.post(ScreenSharingEvent(courseId, ScreenSharingCommands.end()))
        networkAdapterAcceralator.endShortPolling()

        // Submission info is cleared in every channel, whether or not it holds course info, and an
        // update is always posted afterwards.
        channels.forEach { it.resetSubmissionInfo() }
        isSubmissionsLoaded.set(false)
        session.bus.post(SubmissionMessageEvent(courseId, SubmissionMessageEvent.Action.UPDATE))
    }

    /**
     * Queued like the other updates, so it is dropped after close().
     */
    fun resetState() {
        runInSequence {
            promiseWhen<Unit> {
                unsafeResetState()

                deferSuccess(Unit)
            }
        }
    }

    /**
     * getAndSet makes a second call return at once. Pending tasks are cancelled, then a final
     * reset is scheduled.
     */
    override fun close() {
        channelsLock.withLock {
            if (isClosed.getAndSet(true)) {
                return
            }

            running.forEach { it.cancel() }
            running.clear()

            // This does not go through runInSequence, which would drop the task now that isClosed
            // is set. The reset is not added to running.
            promiseWhen<Unit> {
                val scheduler = it.scope.push(session.serialSchedulerMap.get(key)) as SerialSchedulerMap.ScopedScheduler

                promiseWhen<Unit> {
                    unsafeResetState()

                    deferSuccess(Unit)
                }.getOn(scheduler.get(), it)
            }.finish {
            }.submit()
        }
    }

    /**
     * Posts SubmitReceivedEvent with the looked-up author and newSubmitted set to true.
     */
    private class HandleSubmitSuccessCallback(private val parent: HandleSubmitNotificationLambda) : SuccessCallback<UserTag, Unit> {
        override fun run(params: SuccessParams<UserTag>): Deferred<Unit> {
            return defer {
                parent.sink.session.bus.post(SubmitReceivedEvent(
                        parent.sink.courseId,
                        parent.submissionNumber,
                        SubmittedDocumentTag(
                                id              = parent.documentId,
                                pageCount       = parent.pageCount,
                                author          = params.value,
                                timestamp       = parent.timestamp,
                                newSubmitted    = true
                        )
                ))
            }
        }
    }

    /**
     * Recovers from a failed lookup with a UserTag holding only the publisher id, so the success
     * step still posts the submission.
     */
    private class HandleSubmitFailCallback(private val parent: HandleSubmitNotificationLambda) : FailCallback<UserTag> {
        override fun run(params: FailParams<UserTag>): Deferred<UserTag> {
            return defer {
                LoiLog.w("Failed to retrieve user(${parent.publisher})", params.exception)
                UserTag(parent.publisher)
            }
        }
    }

    /**
     * When a list has already been loaded, it is reloaded from the server. Otherwise the entry is
     * removed in each channel, and an update is posted only if some channel reported a removal.
     */
    private class DeleteSubmissionInfoWhenLambda(
            private val parent: DeleteSubmissionInfoLambda
    ) : (WhenParams)->Deferred<Unit> {
        override fun invoke(it: WhenParams): Deferred<Unit> {
            val sink = parent.sink
            return if (sink.isSubmissionsLoaded.get()) {
                sink.promiseLoadOpenSubmissions().get(it)

            } else {
                var changed = false
                sink.channelsLock.withLock {
                    if (sink.isClosed.get()) {
                        return deferSuccess<Unit>(Unit)
                    }

                    sink.channels.forEach { channel ->
                        if (channel.deleteSubmissionInfo(parent.submissionNumber)) {
                            changed = true
                        }
                    }
                }
                if (changed) {
                    sink.session.bus.post(SubmissionMessageEvent(sink.courseId, SubmissionMessageEvent.Action.UPDATE))
                }

                deferSuccess<Unit>(Unit)
            }
        }
    }

    /**
     * Wraps the store step in a deferred so it runs as part of the promise chain.
     */
    private class LoadOpenSubmissionsCallback(private val sink: CourseChannelSink) : SuccessCallback<OpenSubmissionInfo, Unit> {
        override fun run(params: SuccessParams<OpenSubmissionInfo>): Deferred<Unit> {
            return defer(LoadOpenSubmissionsLambda(sink, params))
        }
    }

    /**
     * If the sink is closed, it returns before storing anything, setting the flag or posting the
     * event.
     */
    private class LoadOpenSubmissionsLambda(
            private val sink: CourseChannelSink,
            private val params: SuccessParams<OpenSubmissionInfo>
    ) : ()->Unit {
        override fun invoke() {
            val info = params.value

            sink.channelsLock.withLock {
                if (sink.isClosed.get()) {
                    return
                }
                sink.channels.forEach { it.setSubmissionInfo(info) }
            }
            sink.isSubmissionsLoaded.set(true)

            sink.session.bus.post(SubmissionMessageEvent(
                    courseId = sink.courseId,
                    action   = SubmissionMessageEvent.Action.UPDATE
            ))
        }
    }

    /**
     * Posts the status together with the looked-up user.
     */
    private class HandleUserStatusSuccessCallback(private val parent: HandleUserStatusChangeLambda) : SuccessCallback<UserTag, Unit> {
        override fun run(params: SuccessParams<UserTag>): Deferred<Unit> {
            return defer {
                parent.sink.session.bus.post(UserStatusChangedEvent(
                        courseId = parent.sink.courseId,
                        userInfo = UserInfo(
                                user = params.value,
                                status = parent.status
                        )
                ))
            }
        }
    }

    /**
     * Recovers from a failed lookup with a UserTag holding only the id, so the status is still
     * posted.
     */
    private class HandleUserStatusFailCallback(private val parent: HandleUserStatusChangeLambda) : FailCallback<UserTag> {
        override fun run(params: FailParams<UserTag>): Deferred<UserTag> {
            return defer {
                LoiLog.w("Failed to retrieve user(${parent.userId})", params.exception)
                UserTag(parent.userId)
            }
        }
    }

    /**
     * Looks up the user, falls back on failure, then posts the status change.
     */
    private class HandleUserStatusChangeLambda(
            val sink   : CourseChannelSink,
            val userId : Long,
            val status : UserStatus
    ) : ()->Promise<Unit> {
        override fun invoke(): Promise<Unit> {
            return sink.session
                    .promiseRetrieveUser(userId)
                    .failed(HandleUserStatusFailCallback(this))
                    .succeeded(HandleUserStatusSuccessCallback(this))
        }
    }

    /**
     * Captures the submit fields so the lookup and the event can run later on the scheduler.
     */
    private class HandleSubmitNotificationLambda(
            val sink         : CourseChannelSink,
            val publisher    : Long,
            val submissionNumber : Long,
            val documentId   : Long,
            val pageCount    : Int,
            val timestamp    : Date
    ) : ()->Promise<Unit> {

        override fun invoke(): Promise<Unit> {
            return sink.session
                    .promiseRetrieveUser(publisher)
                    .failed(HandleSubmitFailCallback(this))
                    .succeeded(HandleSubmitSuccessCallback(this))
        }
    }

    /**
     * Defers all work to DeleteSubmissionInfoWhenLambda, so the loaded-or-not decision is made
     * when the task runs, not when it is queued.
     */
    private class DeleteSubmissionInfoLambda(
            val sink: CourseChannelSink,
            val submissionNumber: Long
    ) : ()->Promise<Unit> {
        override fun invoke(): Promise<Unit> {
            return promiseWhen (DeleteSubmissionInfoWhenLambda(this))
        }
    }
}
