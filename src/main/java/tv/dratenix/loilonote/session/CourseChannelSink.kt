package tv.dratenix.loilonote.session

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import tv.dratenix.loilonote.model.OpenSubmissionInfo
import tv.dratenix.loilonote.model.SubmissionMessageEvent
import tv.dratenix.loilonote.model.SubmitReceivedEvent
import tv.dratenix.loilonote.model.SubmittedDocumentTag
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.UserStatusChangedEvent
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams
import tv.dratenix.promise.Promise
import tv.dratenix.promise.ResultParams
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog

/**
 * Relays course notifications to the given channels and the session bus. Every public handler is
 * run through promiseSerially, and close() stops later writes to the channels.
 */
internal class CourseChannelSink(
        val session: UserSessionCore,
        val courseId: Long,
        private val channels: Set<SafeCourseChannel>) {

    private val isClosed = AtomicBoolean(false)

    private val isSubmissionsLoaded = AtomicBoolean(false)

    private val channelsLock = ReentrantLock()

    /**
     * Each sink has its own key instance, so serialSchedulerMap gives each sink its own serial
     * scheduler, and operations on this sink run one at a time.
     */
    private val key = CloseKey()

    private fun promiseLoadOpenSubmissions(): Promise<Unit> {
        // The callback stores the result into the channels once the request resolves on the
        // session's request session.
        val callback = LoadOpenSubmissionsCallback(this)

        return RequestOpenSubmissions(courseId)
                .promiseResolve(session.requestSession)
                .succeeded(callback)
    }

    // Runs the given operation on this sink's serial scheduler.
    private fun promiseSerially(factory: () -> Promise<Unit>): Promise<Unit> = promiseWhen {
        // The scheduler is pushed onto the scope, so it is released together with the scope of
        // this operation.
        val scheduler = it.scope.push(session.serialSchedulerMap[key])
        factory().getOn(scheduler.get(), it)
    }

    /**
     * Posts the changed status of the given user.
     */
    fun handleUserStatusChangeNotification(userId: Long, status: UserStatus) = promiseSerially (HandleUserStatusChangeLambda(this, userId, status))

    /**
     * "unsafe" because it neither takes channelsLock nor checks isClosed. It is only called from
     * the close path on the serial scheduler.
     */
    private fun unsafeResetState() {
        channels.forEach { it.resetSubmissionInfo() }
        // Cleared so that a later delete takes the local branch rather than reloading.
        isSubmissionsLoaded.set(false)
        // Posted even when no channel held submission info, so listeners always see the cleared
        // state.
        session.bus.post(SubmissionMessageEvent(courseId, SubmissionMessageEvent.Action.UPDATE))
    }

    /**
     * Posts a received submission of the given publisher.
     */
    fun handleSubmitNotification(
            publisher: Long,
            submissionNumber: Long,
            documentId: Long,
            pageCount: Int,
            timestamp: Date
    ) = promiseSerially (HandleSubmitNotificationLambda(
            this,
            publisher,
            submissionNumber,
            documentId,
            pageCount,
            timestamp
    ))

    fun deleteSubmissionInfo(submissionNumber: Long) = promiseSerially (DeleteSubmissionInfoLambda(this, submissionNumber))

    fun close() {
        channelsLock.withLock {
            // Set while holding channelsLock. Loaders check isClosed under the same lock, so once
            // this returns, no later load or delete writes into the channels.
            isClosed.set(true)
            // The reset runs asynchronously, and close() returns without waiting for it to finish.
            promiseWhen (CloseWithLockLambda(this))
                    .finished(CloseFinishCallback)
                    .submit()
        }
    }

    /**
     * Hops onto the same serial scheduler as the handlers, so the reset is queued behind any
     * operation already pending for this sink.
     */
    private class CloseWithLockLambda(val sink: CourseChannelSink) : (WhenParams)->Deferred<Unit> {
        override fun invoke(it: WhenParams): Deferred<Unit> {
            // Reset on the sink's serial scheduler
            val scheduler = it.scope.push(sink.session.serialSchedulerMap[sink.key])

            return promiseWhen (CloseWithLockResetLambda(this))
                    .getOn(scheduler.get(), it)
        }
    }

    private class CloseWithLockResetLambda(private val parent: CloseWithLockLambda) : (WhenParams)->Deferred<Unit> {
        override fun invoke(it: WhenParams): Deferred<Unit> {
            return defer {
                parent.sink.unsafeResetState()
            }
        }
    }

    private object CloseFinishCallback : FinishCallback<Unit> {
        override fun run(params: FinishParams<Unit>) {
            when (params) {
                is ResultParams -> {
                    val result = params.asResult()
                    // A cancelled reset is not logged. Only real failures are reported.
                    if (!result.cancelToken.isCanceled) {
                        result.exception?.let { error ->
                            LoiLog.w("Failed to reset course state.", error)
                        }
                    }
                }
            }
        }
    }

    private class HandleSubmitSuccessCallback(private val parent: HandleSubmitNotificationLambda) : SuccessCallback<UserTag, Unit> {
        override fun run(params: SuccessParams<UserTag>): Deferred<Unit> {
            return defer {
                parent.sink.session.bus.post(SubmitReceivedEvent(
                        parent.sink.courseId,
                        parent.submissionNumber,
                        SubmittedDocumentTag(
                                documentId      = parent.documentId,
                                pageCount       = parent.pageCount,
                                user            = params.value,
                                timestamp       = parent.timestamp,
                                isUnread        = true
                        )
                ))
            }
        }
    }

    private class HandleSubmitFailCallback(private val parent: HandleSubmitNotificationLambda) : FailCallback<UserTag> {
        override fun run(params: FailParams<UserTag>): Deferred<UserTag> {
            // Falls back to a tag that carries only the id, so the submission event is still
            // posted when the user lookup fails.
            return defer {
                LoiLog.w("Failed to retrieve user(${parent.publisher})", params.exception)
                UserTag(parent.publisher)
            }
        }
    }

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
                    // Checked under the lock that close() holds while setting the flag, so a
                    // delete that races with close either finishes first or leaves the channels
                    // untouched.
                    if (sink.isClosed.get()) {
                        return deferSuccess<Unit>(Unit)
                    }

                    // Every channel is visited, not just the first match, because the same
                    // submission may appear in more than one channel.
                    sink.channels.forEach { channel ->
                        if (channel.deleteSubmissionInfo(parent.submissionNumber)) {
                            changed = true
                        }
                    }
                }
                // The UPDATE event is posted only if at least one channel actually removed the
                // submission, and it is posted outside the lock.
                if (changed) {
                    sink.session.bus.post(SubmissionMessageEvent(sink.courseId, SubmissionMessageEvent.Action.UPDATE))
                }

                deferSuccess<Unit>(Unit)
            }
        }
    }

    private class LoadOpenSubmissionsCallback(private val sink: CourseChannelSink) : SuccessCallback<OpenSubmissionInfo, Unit> {
        override fun run(params: SuccessParams<OpenSubmissionInfo>): Deferred<Unit> {
            return defer(LoadOpenSubmissionsLambda(sink, params))
        }
    }

    private class LoadOpenSubmissionsLambda(
            private val sink: CourseChannelSink,
            private val params: SuccessParams<OpenSubmissionInfo>
    ) : ()->Unit {
        override fun invoke() {
            val info = params.value

            sink.channelsLock.withLock {
                // Returning here skips both the loaded flag and the UPDATE post, so a response
                // that arrives after close has no visible effect.
                if (sink.isClosed.get()) {
                    return
                }
                sink.channels.forEach { it.setSubmissionInfo(info) }
            }
            // Set only after every channel has received the info, outside the lock.
            sink.isSubmissionsLoaded.set(true)

            sink.session.bus.post(SubmissionMessageEvent(
                    courseId = sink.courseId,
                    action   = SubmissionMessageEvent.Action.UPDATE
            ))
        }
    }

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

    private class HandleUserStatusFailCallback(private val parent: HandleUserStatusChangeLambda) : FailCallback<UserTag> {
        override fun run(params: FailParams<UserTag>): Deferred<UserTag> {
            // Same fallback as for submissions: the status change is posted even without user
            // details.
            return defer {
                LoiLog.w("Failed to retrieve user(${parent.userId})", params.exception)
                UserTag(parent.userId)
            }
        }
    }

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

    private class DeleteSubmissionInfoLambda(
            val sink: CourseChannelSink,
            val submissionNumber: Long
    ) : ()->Promise<Unit> {
        override fun invoke(): Promise<Unit> {
            return promiseWhen (DeleteSubmissionInfoWhenLambda(this))
        }
    }

    // Key of this sink's serial scheduler.
    private class CloseKey
}
