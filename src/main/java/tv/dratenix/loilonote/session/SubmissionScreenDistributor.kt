/*
 * Publishes one submitter's shared screen to a course, as either a comparison grid or a single
 * full-screen document, and streams pointer trajectories with it. Each layout has a front/back
 * pair of state. An editor writes to back, and apply() flips the pair. Only front is packed into
 * JSON, and only for the layout picked by startComparison or startFullscreen. A flip, a layout
 * switch or a pointer event sets isDirty and starts send(). send() runs a single repeating loop
 * that packs and uploads until no edit is pending. The upload's result is taken as the sharing id,
 * which then starts keep-alive and status watching. stopDistribution ends all of it, and nothing
 * here restarts it.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import tv.dratenix.loilonote.model.ComparisonDocumentTag
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.TrajectoryPointerEvent
import tv.dratenix.loilonote.util.emptyUUIDString
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.DoubleBuffered

/**
 * The fields holding distribution state are guarded by lock wherever packing and flipping meet.
 * The loop bookkeeping (isEnded, canceller) is changed inside runOnUi blocks.
 */
class SubmissionScreenDistributor(
    private val core: UserSessionCore,
    val courseId: Long,
    val anonymous: Boolean,
    val operator: Scheduler,
) : ScreenDistributor {
    private var isEnded = false

    /**
     * Author-presentation flag from the last packed payload. send() compares each new payload with
     * it to find the moment a presentation ends.
     */
    private var isAuthorPresentation = false

    /**
     * Id taken from a successful upload result. It is null until the first upload returns one, and
     * status watching and acceptable() depend on it.
     */
    private var screenSharingId: String? = null

    var onStatusChanged: ((Boolean) -> Unit)? = null

    private val pointerBuffer = TrajectoryPointerBuffer()

    private val comparisonData = DoubleBufferedComparisonData()

    private val fullscreenData = DoubleBufferedFullscreenData()

    /**
     * The active layout, which is comparisonData, fullscreenData or null. While it is null, pack()
     * yields nothing and uploads carry no payload.
     */
    private var screenData: ScreenData? = null

    private var statusMonitor: ScreenDistributionStatusMonitor? = null

    /**
     * Set whenever there is state newer than the last pack, and cleared by pack(). The send loop
     * keeps repeating while it is true after a request finishes.
     */
    private var isDirty = false

    private val lock = ReentrantLock()

    private var keepAliveService: ScreenSharingKeepAliveService? = null

    private var comparisonEditor: MyComparisonEditor? = null

    private var fullscreenEditor: MyFullscreenEditor? = null

    /**
     * Non-null only while a send loop is running. send() uses it to refuse a second concurrent
     * loop.
     */
    private var canceller: Canceller? = null

    private data class ComparisonData(
        var screenWidth: Float = 0f,
        var screenHeight: Float = 0f,
        var columnCount: Int = 0,
        var rowCount: Int = 0,
        var gridHeight: Float = 0f,
        var scrollOffset: Float = 0f,
        var items: List<ComparisonDocumentTag>? = null
    ) : ScreenData {

        /**
         * Copies every field from data, so back can be reset to match front after a flip.
         */
        fun apply(data: ComparisonData) {
            screenWidth = data.screenWidth
            screenHeight = data.screenHeight
            columnCount = data.columnCount
            rowCount = data.rowCount
            gridHeight = data.gridHeight
            scrollOffset = data.scrollOffset
            items = data.items
        }

        @Suppress("PointlessBooleanExpression")
        override fun pack(clientId: String, userId: Long, anonymous: Boolean): PackData? {
            val items = this.items
            // Any unset dimension or missing item list means nothing is sent. For example,
            // columnCount 0 returns null. An empty item list is accepted and yields empty "items"
            // and "documentDependency" arrays.
            if (screenWidth <= 0f
                || screenHeight <= 0f
                || columnCount <= 0
                || rowCount <= 0
                || gridHeight <= 0f
                || items == null
            ) {
                return null
            }

            return PackData(JsonObject().apply {
                addProperty("clientId", clientId)
                addProperty("publisher", userId)
                add("presenter", null)
                addProperty("ready", true)
                addProperty("anonymous", anonymous)
                addProperty("screenWidth", screenWidth)
                addProperty("screenHeight", screenHeight)
                addProperty("type", "comparison")

                add("comparison", JsonObject().apply {
                    addProperty("columnCount", columnCount)
                    addProperty("rowCount", rowCount)
                    addProperty("height", gridHeight)
                    addProperty("scrollOffset", scrollOffset)
                    add("items", JsonArray().apply {
                        for (e in items) {
                            add(JsonObject().apply {
                                addProperty("document", e.documentId)
                                addProperty("page", e.pageIndex)
                                addProperty("authorId", e.authorId)
                                addProperty("order", e.order)
                            })
                        }
                    })
                })
                // Lists every shown document id, in item order, with duplicates kept.
                add("documentDependency", JsonArray().apply {
                    for (e in items) {
                        add(e.documentId)
                    }
                })
            }, false)
        }
    }

    /**
     * Exposes only the front buffer for packing, so edits sitting in back stay unsent until an
     * editor flips.
     */
    private class DoubleBufferedComparisonData : DoubleBuffered<ComparisonData>(), ScreenData {

        init {
            front = ComparisonData()
            back = ComparisonData()
        }

        override fun pack(clientId: String, userId: Long, anonymous: Boolean): PackData? {
            return front.pack(clientId, userId, anonymous)
        }

    }

    /**
     * The JSON payload for one upload, plus the presentation flag send() uses to choose the
     * endpoint. addPointer changes the JSON in place, so call it before stringify.
     */
    data class PackData(
        private val json: JsonObject,
        val isAuthorPresentation: Boolean,
    ) {

        fun addPointer(array: JsonArray) {
            json.add("pointer", array)
        }

        fun stringify(): String {
            return json.toString()
        }

    }

    interface ComparisonEditor {

        fun setScreenSize(width: Float, height: Float): ComparisonEditor

        fun setComparisonData(columnCount: Int, rowCount: Int, gridHeight: Float, scrollOffset: Float): ComparisonEditor

        fun setItems(items: List<ComparisonDocumentTag>): ComparisonEditor

        fun apply()

    }

    private inner class MyComparisonEditor : ComparisonEditor {

        /**
         * Brings back in line with front, discarding edits that were never applied. editComparison
         * calls this before handing out the shared editor.
         */
        fun reset() {
            if (comparisonData.front != comparisonData.back) {
                comparisonData.back.apply(comparisonData.front)
            }
        }

        override fun setScreenSize(width: Float, height: Float): ComparisonEditor {
            comparisonData.back.screenWidth = width
            comparisonData.back.screenHeight = height
            return this
        }

        override fun setComparisonData(
            columnCount: Int,
            rowCount: Int,
            gridHeight: Float,
            scrollOffset: Float,
        ): ComparisonEditor {
            comparisonData.back.columnCount = columnCount
            comparisonData.back.rowCount = rowCount
            comparisonData.back.gridHeight = gridHeight
            comparisonData.back.scrollOffset = scrollOffset
            return this
        }

        override fun setItems(items: List<ComparisonDocumentTag>): ComparisonEditor {
            comparisonData.back.items = items
            return this
        }

        /**
         * Does nothing when back equals front, using data-class equality, so repeating the same
         * values sends nothing. The flip and dirty flag are set under lock so a concurrent pack()
         * sees a consistent front. send() runs only if comparison is the active layout. Afterwards
         * back is overwritten with front, so the next edit session starts from what was published.
         */
        override fun apply() {
            if (comparisonData.front == comparisonData.back) {
                return
            }

            lock.withLock {
                comparisonData.flip()

                if (screenData == comparisonData) {
                    isDirty = true
                }
            }

            if (screenData == comparisonData) {
                send()
            }

            comparisonData.back.apply(comparisonData.front)
        }

    }

    /**
     * Defaults describe "nothing shown": documentId 0 and pageIndex -1 make pack() return null. A
     * fresh instance therefore clears the full-screen payload.
     */
    private data class FullscreenData(
        var documentId: Long = 0,
        var authorId: Long = 0,
        var screenWidth: Float = 0f,
        var screenHeight: Float = 0f,
        var pageIndex: Int = -1,
        var scale: Float = 1f,
        var centerX: Float = 0.5f,
        var centerY: Float = 0.5f,
        var currentTime: Double = 0.0,
        var isPlaying: Boolean = false,
        var isPlayEnded: Boolean = false,
        var playToken: String = emptyUUIDString,
        var isAuthorPresentation: Boolean = false,
    ) : ScreenData {

        fun apply(data: FullscreenData) {
            documentId = data.documentId
            authorId = data.authorId
            screenWidth = data.screenWidth
            screenHeight = data.screenHeight
            pageIndex = data.pageIndex
            scale = data.scale
            centerX = data.centerX
            centerY = data.centerY
            currentTime = data.currentTime
            isPlaying = data.isPlaying
            isPlayEnded = data.isPlayEnded
            playToken = data.playToken
            isAuthorPresentation = data.isAuthorPresentation
        }

        @Suppress("PointlessBooleanExpression")
        override fun pack(clientId: String, userId: Long, anonymous: Boolean): PackData? {
            // A null result means the document, size or page has not been set yet. In that case
            // the send loop uploads nothing for this round.
            if (documentId == 0L
                || screenWidth <= 0f
                || screenHeight <= 0f
                || pageIndex < 0
            ) {
                return null
            }

            return PackData(JsonObject().apply {
                addProperty("clientId", clientId)
                addProperty("publisher", userId)
                // A presenter is named only when both an author id is known and author
                // presentation is on. Otherwise it is JSON null.
                if (authorId != 0L && isAuthorPresentation) {
                    addProperty("presenter", authorId)
                } else {
                    add("presenter", null)
                }
                addProperty("ready", true)
                addProperty("anonymous", anonymous)
                addProperty("screenWidth", screenWidth)
                addProperty("screenHeight", screenHeight)
                addProperty("type", "fullscreen")

                add("fullscreen", JsonObject().apply {
                    addProperty("document", documentId)
                    addProperty("authorId", authorId)
                    addProperty("page", pageIndex)
                    addProperty("scale", scale)
                    add("center", JsonObject().apply {
                        addProperty("x", centerX)
                        addProperty("y", centerY)
                    })
                    addProperty("isPlaying", isPlaying)
                    addProperty("playToken", playToken)
                    addProperty("isPlayEnded", isPlayEnded)
                    addProperty("currentTime", currentTime)
                })

                add("documentDependency", JsonArray().apply {
                    add(documentId)
                })
            }, isAuthorPresentation)
        }

    }

    private class DoubleBufferedFullscreenData : DoubleBuffered<FullscreenData>(), ScreenData {

        init {
            front = FullscreenData()
            back = FullscreenData()
        }

        override fun pack(clientId: String, userId: Long, anonymous: Boolean): PackData? {
            return front.pack(clientId, userId, anonymous)
        }

    }

    interface FullscreenEditor {

        fun setDocument(documentId: Long, authorId: Long): FullscreenEditor

        fun setScreenSize(width: Float, height: Float): FullscreenEditor

        fun setPageIndex(pageIndex: Int, inPoint: Double): FullscreenEditor

        fun setZoom(pageIndex: Int, scale: Float, centerX: Float, centerY: Float): FullscreenEditor

        fun setPlaySettings(isPlaying: Boolean,
                            playToken: String,
                            currentTime: Double,
                            isPlayEnded: Boolean,
        ): FullscreenEditor

        fun setAuthorPresentation(isEnabled: Boolean): FullscreenEditor

        @Suppress("KotlinConstantConditions")
        fun apply(noSend: Boolean = false)

    }

    private inner class MyFullscreenEditor : FullscreenEditor {

        fun reset() {
            if (fullscreenData.front != fullscreenData.back) {
                fullscreenData.back.apply(fullscreenData.front)
            }
        }

        override fun setDocument(documentId: Long, authorId: Long): FullscreenEditor {
            fullscreenData.back.documentId = documentId
            fullscreenData.back.authorId = authorId
            return this
        }

        override fun setScreenSize(width: Float, height: Float): FullscreenEditor {
            fullscreenData.back.screenWidth = width
            fullscreenData.back.screenHeight = height
            return this
        }

        /**
         * Calling again with the same page changes nothing, so zoom and playback are kept. A real
         * page change resets the view. For example, moving from page 2 to page 3 sets scale 1,
         * centre (0.5, 0.5), stops playback, clears the token and starts at inPoint.
         */
        override fun setPageIndex(pageIndex: Int, inPoint: Double): FullscreenEditor {
            if (fullscreenData.back.pageIndex == pageIndex) {
                return this
            }

            fullscreenData.back.pageIndex = pageIndex
            fullscreenData.back.scale = 1f
            fullscreenData.back.centerX = 0.5f
            fullscreenData.back.centerY = 0.5f
            fullscreenData.back.isPlaying = false
            fullscreenData.back.playToken = emptyUUIDString
            fullscreenData.back.currentTime = inPoint
            fullscreenData.back.isPlayEnded = false
            return this
        }

        /**
         * Zoom for a page other than the one in back is dropped. Call setPageIndex before setZoom
         * in the same chain, or the zoom is lost.
         */
        override fun setZoom(pageIndex: Int, scale: Float, centerX: Float, centerY: Float): FullscreenEditor {
            if (fullscreenData.back.pageIndex != pageIndex) {
                return this
            }

            fullscreenData.back.scale = scale
            fullscreenData.back.centerX = centerX
            fullscreenData.back.centerY = centerY
            return this
        }

        override fun setPlaySettings(
            isPlaying: Boolean,
            playToken: String,
            currentTime: Double,
            isPlayEnded: Boolean,
        ): FullscreenEditor {
            // Starting playback clears the ended flag whatever the caller passes. For example, if
            // back was not playing and the call is (true, token, t, true), isPlayEnded is stored
            // as false. If it was already playing, the passed value is kept.
            fullscreenData.back.isPlayEnded = if (fullscreenData.back.isPlaying != isPlaying && isPlaying) {
                false
            } else {
                isPlayEnded
            }
            fullscreenData.back.isPlaying = isPlaying
            fullscreenData.back.playToken = playToken
            fullscreenData.back.currentTime = currentTime
            return this
        }

        override fun setAuthorPresentation(isEnabled: Boolean): FullscreenEditor {
            fullscreenData.back.isAuthorPresentation = isEnabled
            return this
        }

        /**
         * Works like the comparison apply, but noSend still flips without marking dirty or calling
         * send. That change then goes out with whatever upload happens next.
         */
        override fun apply(noSend: Boolean) {
            if (fullscreenData.front == fullscreenData.back) {
                return
            }

            lock.withLock {
                fullscreenData.flip()

                if (screenData == fullscreenData && !noSend) {
                    isDirty = true
                }
            }

            if (screenData == fullscreenData && !noSend) {
                send()
            }

            fullscreenData.back.apply(fullscreenData.front)
        }

    }

    /**
     * Idempotent: a second call keeps the existing service.
     */
    internal fun startKeepAlive() {
        if (keepAliveService != null) {
            return
        }

        keepAliveService = ScreenSharingKeepAliveService(core, courseId, operator)
    }

    internal fun stopKeepAlive() {
        keepAliveService?.release()
        keepAliveService = null
    }

    override fun notifyStateChanged() {
        keepAliveService?.syncState()
    }

    val status: ScreenDistributionStatus?
        get() = statusMonitor?.status

    /**
     * Returns early until an upload has produced a sharing id. The monitor is created once and
     * reused, its status changes are forwarded to onStatusChanged, and load runs again with the
     * current id on every call.
     */
    internal fun startWatchStatus() {
        val screenSharingId = screenSharingId ?: return
        val monitor = statusMonitor ?: ScreenDistributionStatusMonitor(core).also { newMonitor ->
            newMonitor.onStatusChanged = { status ->
                this@SubmissionScreenDistributor.onStatusChanged?.invoke(status)
            }
            statusMonitor = newMonitor
        }
        monitor.load(courseId, screenSharingId)
    }

    internal fun stopWatchStatus() {
        statusMonitor?.unload()
        statusMonitor = null
    }

    /**
     * Pointer events after stopDistribution are ignored. Otherwise each one is buffered under lock
     * and triggers send(), which merges it into a running loop if there is one.
     */
    fun onTrajectoryPointerEvent(event: TrajectoryPointerEvent) = runOnUi {
        if (isEnded) {
            return@runOnUi
        }

        lock.withLock {
            pointerBuffer.pushBack(event)

            isDirty = true
        }

        send()
    }

    /**
     * Returns the single shared editor after discarding any unapplied edits. Two callers editing
     * at once share the same back buffer.
     */
    fun editComparison(): ComparisonEditor {
        val editor = comparisonEditor ?: MyComparisonEditor().also { comparisonEditor = it }
        editor.reset()
        return editor
    }

    data class PortableFullscreenData(
        val documentId: Long,
        val authorId: Long,
        val pageIndex: Int,
        val currentTime: Double,
    )

    /**
     * Reports the published (front) state, not unapplied edits, and only while full screen is the
     * active layout.
     */
    fun isFullscreenAuthorPresenting(): Boolean {
        if (screenData != fullscreenData) {
            return false
        }
        return fullscreenData.front.isAuthorPresentation
    }

    fun getFullscreenData(): PortableFullscreenData? {
        if (screenData != fullscreenData) {
            return null
        }
        val data = fullscreenData.front

        return PortableFullscreenData(
            data.documentId,
            data.authorId,
            data.pageIndex,
            data.currentTime,
        )
    }

    /**
     * True only when every check matches: full screen active, the observer behaviour, the same
     * course, the same sharing id, the same front document, and author presentation on.
     */
    fun acceptable(command: ScreenSharingCommands.Fullscreen): Boolean {
        if (screenData != fullscreenData
            || command.behavior != ScreenSharingBehavior.AS_OBSERVER_IN_FULLSCREEN
            || courseId != command.courseId
            || screenSharingId != command.screenSharingId
            || fullscreenData.front.documentId != command.documentId
            || !fullscreenData.front.isAuthorPresentation
        ) {
            return false
        }
        return true
    }

    fun editFullscreen(): FullscreenEditor {
        val editor = fullscreenEditor ?: MyFullscreenEditor().also { fullscreenEditor = it }
        editor.reset()
        return editor
    }

    /**
     * Switching resets the other layout's front to defaults, so returning to it later needs fresh
     * edits. isDirty is set but send() is not called, so the switch goes out with the next apply
     * or pointer event.
     */
    fun startComparison() {
        if (screenData == comparisonData) {
            return
        }

        lock.withLock {
            screenData = comparisonData
            fullscreenData.front = FullscreenData()

            isDirty = true
        }
    }

    fun startFullscreen() {
        if (screenData == fullscreenData) {
            return
        }

        lock.withLock {
            screenData = fullscreenData
            comparisonData.front = ComparisonData()

            isDirty = true
        }
    }

    /**
     * Under lock, clears isDirty and packs the active layout. The pointer buffer is flipped only
     * when a payload exists, so events stay queued while nothing can be sent.
     */
    internal fun pack(): PackData? {
        lock.withLock {
            isDirty = false

            screenData?.pack(core.clientId, core.signedInUser.user.userId, anonymous)?.also {
                pointerBuffer.flip()
            }
        }?.let { packed ->
            try {
                // The front pointer batch is packed and attached outside the lock. It is cleared
                // even if packing throws, so a failing batch is not resent.
                pointerBuffer.packFront()?.let { packed.addPointer(it) }
            } finally {
                pointerBuffer.clearFront()
            }
            return packed
        }
        return null
    }

    /**
     * Starts the upload loop unless it has ended or a loop is already running. Edits made during a
     * request only set isDirty, and the running loop picks them up.
     */
    private fun send() = runOnUi {
        if (isEnded) {
            return@runOnUi
        }

        if (canceller != null) {
            return@runOnUi
        }

        canceller = promiseRepeat {
            // When pack() returns null, deferSuccess(null) finishes the round with a null value,
            // so no sharing id is recorded.
            pack()?.let { packData ->
                val wasAuthorPresentation = isAuthorPresentation

                // The transition is judged against the previous payload. true→false calls
                // promiseEnsureNewScreenSharing. Every other case calls promiseShareScreen, and
                // only false→true is logged.
                isAuthorPresentation = packData.isAuthorPresentation

                if (wasAuthorPresentation && !isAuthorPresentation) {
                    LoiLog.d("End author presentation.")
                    core.promiseEnsureNewScreenSharing(courseId, packData.stringify()).getOn(operator, it)
                } else {
                    if (!wasAuthorPresentation && isAuthorPresentation) {
                        LoiLog.d("Begin author presentation.")
                    }
                    core.promiseShareScreen(courseId, packData.stringify()).getOn(operator, it)
                }
            } ?: deferSuccess(null)
        }.until { params ->
            callOnUi {
                // Returning true ends the loop and false repeats it. After a failure the exception
                // is posted to the bus, yet the loop still repeats if newer state is pending.
                val result = params.asResult()
                when {
                    result.cancelToken.isCanceled -> true
                    result.exception != null -> {
                        core.bus.post(ExceptionEvent(result.exception))

                        if (!isDirty) {
                            canceller = null
                            true
                        } else {
                            false
                        }
                    }

                    else -> {
                        // A non-null result is cast to String and stored as the sharing id.
                        // Keep-alive and status watching then start; both tolerate repeated calls.
                        result.value?.let { newScreenSharingId ->
                            screenSharingId = newScreenSharingId as String
                            startKeepAlive()
                            startWatchStatus()
                        }

                        // The loop stops, and canceller is cleared so a later send() can start a
                        // new loop, only when nothing became dirty during the request.
                        if (!isDirty) {
                            canceller = null
                            true
                        } else {
                            false
                        }
                    }
                }
            }
        }.finish { params ->
            val result = params.asResult()
            // Cancellation is silent. An exception reaching this point is only logged, since the
            // until block already posted it.
            when {
                result.cancelToken.isCanceled -> Unit
                result.exception != null -> LoiLog.w(
                    "Failed to distribute editor presentation.", result.exception)
            }
        }.submitOn(ScreenDistributor.SCHEDULER)
    }

    /**
     * One-way shutdown: isEnded is never set back to false in this class. Any running loop is
     * cancelled and pending dirtiness is discarded, so no further uploads happen. Keep-alive and
     * status watching stop before the end request is sent. A failed end request is posted to the
     * bus.
     */
    override fun stopDistribution() = runOnUi {
        if (isEnded) {
            return@runOnUi
        }

        isEnded = true
        canceller?.cancel()
        canceller = null
        isDirty = false

        stopKeepAlive()
        stopWatchStatus()

        promiseWhen {
            core.promiseEndScreenSharing(courseId).getOn(operator, it)
        }.finish { params ->
            val result = params.asResult()
            when {
                result.cancelToken.isCanceled -> Unit
                result.exception != null -> {
                    core.bus.post(ExceptionEvent(result.exception))
                }
                else -> Unit
            }
        }.submitOn(ScreenDistributor.SCHEDULER)
    }

    /**
     * Implemented by both double-buffered layouts. Returning null means the current state is not
     * complete enough to publish.
     */
    private interface ScreenData {

        fun pack(clientId: String, userId: Long, anonymous: Boolean): PackData?

    }

}
