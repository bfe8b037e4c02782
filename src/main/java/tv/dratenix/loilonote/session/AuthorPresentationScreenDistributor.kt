/*
 * Publishes an author's fullscreen presentation state to a screen-sharing session by PATCHing a
 * JSON snapshot through UserSessionCore. The fields hold the current view and playback state,
 * seeded from a Fullscreen command. Each setter compares the new values, updates the state under
 * the lock, marks it dirty and calls send. send starts at most one repeating request loop on the
 * UI thread. Each round packs a fresh snapshot, and the loop goes round again while setters marked
 * the state dirty during the request; cancel stops the loop and drops pending changes.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.TrajectoryPointerEvent
import tv.dratenix.loilonote.util.emptyUUIDString
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

class AuthorPresentationScreenDistributor(
    private val core: UserSessionCore,
    baseCommand: ScreenSharingCommands.Fullscreen,
    val operator: Scheduler
) {
    /**
     * Guards the state fields and the pointer buffer between the setters and pack, which runs
     * inside the repeat loop.
     */
    private val lock = ReentrantLock()
    private val pointerBuffer = TrajectoryPointerBuffer()

    private val courseId: Long              = baseCommand.courseId
    private val screenSharingId: String     = baseCommand.screenSharingId

    private val clientId: String?       = baseCommand.clientId
    private val publisherId: Long       = baseCommand.publisherId
    private val presenterId: Long       = baseCommand.presenterId

    private val documentId: Long        = baseCommand.documentId
    private val authorId: Long          = baseCommand.authorId
    private val anonymous: Boolean      = baseCommand.anonymous

    private var screenWidth: Float      = baseCommand.screenWidth
    private var screenHeight: Float     = baseCommand.screenHeight

    private var pageIndex: Int          = baseCommand.pageIndex
    private var scale: Float            = baseCommand.scale
    private var centerX: Float          = baseCommand.centerX
    private var centerY: Float          = baseCommand.centerY
    private var currentTime: Double     = baseCommand.currentTime

    private var isPlaying: Boolean      = baseCommand.isPlaying
    private var isPlayEnded: Boolean    = baseCommand.isPlayEnded

    private var playToken: String       = baseCommand.playToken

    /**
     * Set by every change and cleared by pack and cancel; the loop's until check reads it to
     * decide whether another round is needed.
     */
    private var isDirty: Boolean = false
    /**
     * Non-null while a request loop is running; it is only read and written inside runOnUi blocks,
     * so send starts one loop at a time.
     */
    private var canceller: Canceller? = null

    /**
     * A command matches this distributor when course, screen-sharing session and document are the
     * same; page, zoom and playback may differ.
     */
    fun acceptable(baseCommand: ScreenSharingCommands.Fullscreen): Boolean {
        return  (this.courseId == baseCommand.courseId) &&
                (this.screenSharingId == baseCommand.screenSharingId) &&
                (this.documentId == baseCommand.documentId)
    }

    fun setScreenSize(width: Float, height: Float) {
        // Unchanged values return before taking the lock, so no request is made for them.
        if (this.screenWidth == width && this.screenHeight == height)
            return
        this.lock.withLock {
            this.screenWidth = width
            this.screenHeight = height
            isDirty = true
        }
        send()
    }

    fun setZoom(pageIndex: Int, scale: Float, centerX: Float, centerY: Float) {
        // Zoom reported for a page other than the current one is dropped, so setPageIndex has to
        // move the page first.
        if (this.pageIndex != pageIndex)
            return
        if (this.scale == scale && this.centerX == centerX && this.centerY == centerY)
            return

        this.lock.withLock {
            this.scale = scale
            this.centerX = centerX
            this.centerY = centerY
            isDirty = true
        }
        send()
    }

    fun setPageIndex(pageIndex: Int, inPoint: Double) {
        if (this.pageIndex == pageIndex)
            return

        this.lock.withLock {
            this.pageIndex = pageIndex
            // A page change resets the view to scale 1 centred at (0.5, 0.5), stops playback with
            // an empty token and restarts time at inPoint.
            this.scale = 1f
            this.centerX = 0.5f
            this.centerY = 0.5f
            this.isPlaying = false
            this.playToken = emptyUUIDString
            this.currentTime = inPoint
            this.isPlayEnded = false
            isDirty = true
        }
        send()
    }

    fun setPlaySettings(isPlaying: Boolean, playToken: String, currentTime: Double, isPlayEnded: Boolean) {
        if (this.isPlaying == isPlaying
            && this.playToken == playToken
            && this.currentTime == currentTime
            && this.isPlayEnded == isPlayEnded)
            return

        this.lock.withLock {
            // isPlayEnded is cleared only when playback switches from stopped to playing;
            // otherwise the given value is kept. Example: false to true with isPlayEnded true
            // stores false, while true to false stores the given value.
            this.isPlayEnded = if (this.isPlaying == isPlaying || !isPlaying) isPlayEnded else false
            this.isPlaying = isPlaying
            this.playToken = playToken
            this.currentTime = currentTime
            isDirty = true
        }
        send()
    }

    /**
     * Every pointer event is buffered and marks the state dirty with no equality check, so each
     * event leads to a send call.
     */
    fun onTrajectoryPointerEvent(event: TrajectoryPointerEvent) {
        this.lock.withLock {
            pointerBuffer.pushBack(event)
            isDirty = true
        }
        send()
    }

    private fun pack(): String? {
        val json =
            this.lock.withLock {
                // Cleared before the size check, so a change made during the following request
                // makes the until check run another round, even when this call returns null.
                isDirty = false
                // While either screen dimension is not positive, nothing is sent.
                if (screenWidth <= 0 || screenHeight <= 0)
                    return@withLock null

                // Flipped inside the lock so buffered events are taken in step with the state
                // snapshot; the front is packed and cleared after the lock is released.
                pointerBuffer.flip()

                val json = JsonObject()
                json.addProperty("clientId", this.clientId)
                json.addProperty("publisher", this.publisherId)
                json.addProperty("presenter", this.presenterId)

                json.addProperty("ready", true)

                json.addProperty("anonymous", this.anonymous)

                json.addProperty("screenWidth", this.screenWidth)
                json.addProperty("screenHeight", this.screenHeight)

                json.addProperty("type", "fullscreen")
                val fullscreen = JsonObject()
                fullscreen.addProperty("document", this.documentId)
                fullscreen.addProperty("authorId", this.authorId)
                fullscreen.addProperty("page", this.pageIndex)
                fullscreen.addProperty("scale", this.scale)
                val center = JsonObject()
                center.addProperty("x", this.centerX)
                center.addProperty("y", this.centerY)
                fullscreen.add("center", center)
                fullscreen.addProperty("isPlaying", this.isPlaying)
                fullscreen.addProperty("playToken", this.playToken)
                fullscreen.addProperty("isPlayEnded", this.isPlayEnded)
                fullscreen.addProperty("currentTime", this.currentTime)
                json.add("fullscreen", fullscreen)

                val dependencies = JsonArray()
                dependencies.add(this.documentId)
                json.add("documentDependency", dependencies)

                json
            } ?: return null

        try {
            val pointer = this.pointerBuffer.packFront()
            if (pointer != null)
                json.add("pointer", pointer)
        } finally {
            // Cleared in finally, so the front is emptied even when packFront throws.
            this.pointerBuffer.clearFront()
        }

        return json.toString()
    }

    private fun send() {
        runOnUi {
            // While a loop is active, this change is left for it to pick up through isDirty.
            if (this.canceller == null) {
                this.canceller =
                    promiseRepeat {
                        // A null pack result counts as a successful round with nothing sent.
                        this@AuthorPresentationScreenDistributor.pack()?.let { text ->
                            this@AuthorPresentationScreenDistributor.core.promisePatchScreenSharing(
                                this@AuthorPresentationScreenDistributor.courseId,
                                this@AuthorPresentationScreenDistributor.screenSharingId,
                                text
                            ).failed { params ->
                                // A 404 response is treated as success.
                                if ((params.exception as? HttpResponseException)?.code == 404) {
                                    deferSuccess(Unit)
                                } else {
                                    params.asDeferred()
                                }
                            }.getOn(this@AuthorPresentationScreenDistributor.operator, it)
                        } ?: deferSuccess(Unit)
                    }.until { params ->
                        callOnUi {
                            val result = params.asResult()
                            // A cancelled round ends the loop without touching canceller, which
                            // cancel has already cleared.
                            if (result.cancelToken.isCanceled)
                                return@callOnUi true
                            // Failures are posted to the session bus but do not stop the loop; it
                            // still repeats while the state is dirty.
                            result.exception?.let {
                                this@AuthorPresentationScreenDistributor.core.bus.post(ExceptionEvent(it))
                            }
                            // Keep repeating while new changes arrived during the request.
                            if (!this@AuthorPresentationScreenDistributor.isDirty) {
                                // Clearing canceller here lets the next send start a new loop.
                                this@AuthorPresentationScreenDistributor.canceller = null
                                true
                            } else {
                                false
                            }
                        }
                    }.finish { params ->
                        val result = params.asResult()
                        // Cancellation is not logged; other final failures are logged as warnings.
                        if (result.cancelToken.isCanceled) return@finish
                        result.exception?.let {
                            LoiLog.w("Failed to distribute author presentation.", it)
                        }
                    }.submitOn(ScreenDistributor.SCHEDULER)
            }
        }
    }

    /**
     * Stops the running loop and discards pending changes; a later setter call starts a new loop
     * through send.
     */
    fun cancel() {
        runOnUi {
            this.canceller?.cancel()
            this.canceller = null
            this.isDirty = false
        }
    }
}
