/*
 * Publishes an editor's current screen (page, zoom, playback) plus pointer trajectories as a JSON
 * fullscreen share for one course and document. Callers stage changes through the Editor returned
 * by edit(), and apply() flips the double buffer, marks the state dirty and calls send(). send()
 * starts a repeat loop on the UI thread only when none is running; each pass packs the front
 * buffer with buffered pointer events and shares it, repeating while isDirty was set again
 * meanwhile. A successful share returns a sharing id that starts keep-alive and status monitoring,
 * and stopDistribution() tears all of this down once and ends the sharing.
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
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.DoubleBuffered

class EditorScreenDistributor(
  private val core: UserSessionCore,
  val courseId: Long,
  val documentId: Long,
  val operator: Scheduler
) : ScreenDistributor {
  /**
   * Receives the ready flag from the status monitor, which exists only after a share has returned
   * an id.
   */
  var onStatusChanged: ((Boolean) -> Unit)? = null
  val status get() = statusMonitor?.status
  /**
   * Set from a successful share result; startWatchStatus() does nothing while it is null.
   */
  private var screenSharingId: String? = null
  /**
   * One-way flag: once stopDistribution() sets it, later sends, pointer events and stop calls
   * return early.
   */
  private var isEnded = false
  /**
   * Setters only stage values and chain; nothing is published until apply().
   */
  interface Editor {
    fun setScreenSize(width: Float, height: Float): Editor
    fun setZoom(pageIndex: Int, scale: Float, centerX: Float, centerY: Float): Editor
    fun setPageIndex(pageIndex: Int, inPoint: Double): Editor
    fun setPlaySettings(isPlaying: Boolean, playToken: String, currentTime: Double, isPlayEnded: Boolean): Editor
    fun apply()
  }

  /**
   * Guards the screenData flip, the pointerBuffer flip and isDirty, which the editor and pointer
   * paths share with pack().
   */
  private val lock = ReentrantLock()

  /**
   * A data class, so == compares every field; apply() and reset() use that to skip unchanged
   * state. pageIndex -1 keeps pack() from producing a payload until a page is set.
   */
  private data class ScreenData(
    var screenWidth: Float = 0F,
    var screenHeight: Float = 0F,
    var pageIndex: Int = -1,
    var scale: Float = 1F,
    var centerX: Float = 0.5F,
    var centerY: Float = 0.5F,
    var currentTime: Double = 0.0,
    var isPlaying: Boolean = false,
    var isPlayEnded: Boolean = false,
    var playToken: String = emptyUUIDString
  ) {
    // Copies field by field so the front and back objects are never swapped for new instances.
    fun apply(data: ScreenData) {
      this.screenWidth = data.screenWidth
      this.screenHeight = data.screenHeight
      this.pageIndex = data.pageIndex
      this.scale = data.scale
      this.centerX = data.centerX
      this.centerY = data.centerY
      this.currentTime = data.currentTime
      this.isPlaying = data.isPlaying
      this.isPlayEnded = data.isPlayEnded
      this.playToken = data.playToken
    }
  }
  /**
   * front is what pack() publishes; back is what MyEditor writes into.
   */
  private val screenData = DoubleBuffered<ScreenData>().apply {
    front = ScreenData()
    back = ScreenData()
  }
  private var editor: MyEditor? = null
  private val pointerBuffer = TrajectoryPointerBuffer()
  /**
   * True when state or pointers changed since the last pack; the send loop repeats while it is
   * set.
   */
  private var isDirty: Boolean = false
  private var keepAliveService: ScreenSharingKeepAliveService? = null
  private var statusMonitor: ScreenDistributionStatusMonitor? = null
  /**
   * Non-null while a send loop is active, which stops send() from starting a second loop.
   */
  private var canceller: Canceller? = null

  /**
   * Returns early when a service already exists, so repeated successful shares keep the one
   * service.
   */
  private fun startKeepAlive() {
    if (this.keepAliveService != null) {
      return
    }
    this.keepAliveService = ScreenSharingKeepAliveService(this.core, this.courseId, this.operator)
  }

  private fun stopKeepAlive() {
    this.keepAliveService?.release()
    this.keepAliveService = null
  }

  override fun notifyStateChanged() {
    this.keepAliveService?.syncState()
  }

  /**
   * Reuses an existing monitor and reloads it with the latest sharing id after each successful
   * share.
   */
  private fun startWatchStatus() {
    val screenSharingId = this.screenSharingId ?: return
    val statusMonitor = this.statusMonitor ?: ScreenDistributionStatusMonitor(this.core).also { monitor ->
      monitor.onStatusChanged = { isReady ->
        this.onStatusChanged?.invoke(isReady)
      }
      this.statusMonitor = monitor
    }
    statusMonitor.load(this.courseId, screenSharingId)
  }

  private fun stopWatchStatus() {
    this.statusMonitor?.unload()
    this.statusMonitor = null
  }

  /**
   * Clears isDirty before reading front, so changes made after this point trigger another pass.
   * Returns null when width or height is at most 0 or pageIndex is below 0; for example, before
   * any setPageIndex() call pageIndex is -1, so the pass shares nothing.
   */
  private fun pack(): String? {
    var screen: JsonObject? = null

    this.lock.withLock {
      isDirty = false
      this.screenData.front.let { screenData ->
        if (screenData.screenWidth <= 0F
            || screenData.screenHeight <= 0F
            || screenData.pageIndex < 0) {
          return@let
        }

        // Flipped under the lock so pointer events pushed after this go into the other buffer and
        // are sent on the next pass.
        this.pointerBuffer.flip()

        screen = JsonObject().apply {
          addProperty("clientId", this@EditorScreenDistributor.core.clientId)
          addProperty("publisher", this@EditorScreenDistributor.core.signedInUser.user.userId)
          add("presenter", null)
          addProperty("ready", true)
          addProperty("anonymous", false)
          addProperty("screenWidth", screenData.screenWidth)
          addProperty("screenHeight", screenData.screenHeight)
          addProperty("type", "fullscreen")
          add("fullscreen", JsonObject().apply {
            addProperty("document", this@EditorScreenDistributor.documentId)
            addProperty("authorId", this@EditorScreenDistributor.core.signedInUser.user.userId)
            addProperty("page", screenData.pageIndex)
            addProperty("scale", screenData.scale)
            add("center", JsonObject().apply {
              addProperty("x", screenData.centerX)
              addProperty("y", screenData.centerY)
            })
            addProperty("isPlaying", screenData.isPlaying)
            addProperty("playToken", screenData.playToken)
            addProperty("isPlayEnded", screenData.isPlayEnded)
            addProperty("currentTime", screenData.currentTime)
          })
          add("documentDependency", JsonArray().also { dependency ->
            dependency.add(this@EditorScreenDistributor.documentId)
          })
        }
      }
    }

    // Pointer JSON is built outside the lock; clearFront() runs in finally so a packing failure
    // does not leave those events to be sent again.
    screen?.let { screen ->
      try {
        this.pointerBuffer.packFront()?.let{ pointer ->
          screen.add("pointer", pointer)
        }
      } finally {
        this.pointerBuffer.clearFront()
      }
    }

    return screen?.toString()
  }

  private fun send() {
    runOnUi {
      if (this.isEnded) {
        return@runOnUi
      }
      // A running loop sees the isDirty flag the caller just set and performs another pass
      // instead.
      if (this.canceller != null) {
        return@runOnUi
      }

      // A null pack becomes an immediate success with a null value, which skips the share request.
      this.canceller = promiseRepeat { params ->
        this.pack()?.let { screen ->
          this.core.promiseShareScreen(this.courseId, screen).getOn(this.operator, params)
        } ?: deferSuccess(null)
      }.until { params ->
        // Keeps repeating while new changes arrived during the last send.
        callOnUi {
          val result = params.asResult()

          // A canceled result always finishes the loop; stopDistribution() has already cleared
          // canceller in that case.
          fun canFinish(): Boolean {
            if (result.cancelToken.isCanceled == true) {
              return true
            }

            // After an error is posted, and after a success has stored its id and started
            // keep-alive and watching, the loop ends and canceller is cleared only when nothing is
            // dirty; otherwise it makes another pass.
            fun canFinish(): Boolean {
              result.exception?.let { exception ->
                this.core.bus.post(ExceptionEvent(exception))
                if (!this.isDirty) {
                  this.canceller = null
                  return true
                }
                return false
              }

              result.value?.let { screenSharingId ->
                this.screenSharingId = screenSharingId as String
                startKeepAlive()
                startWatchStatus()
              }

              if (!this.isDirty) {
                this.canceller = null
                return true
              }
              return false
            }

            return canFinish()
          }

          canFinish()
        }
      }.finish { params ->
        val result = params.asResult()

        // Cancellation comes from stopDistribution(), so it is not logged as a failure.
        if (result.cancelToken.isCanceled == true) {
          return@finish
        }

        result.exception?.let { exception ->
          LoiLog.w("Failed to distribute editor presentation.", exception)
        }
      }.submitOn(ScreenDistributor.SCHEDULER)
    }
  }

  private inner class MyEditor : Editor {
    override fun setScreenSize(width: Float, height: Float): Editor {
      this@EditorScreenDistributor.screenData.back.screenWidth = width
      this@EditorScreenDistributor.screenData.back.screenHeight = height
      return this
    }

    override fun setZoom(pageIndex: Int, scale: Float, centerX: Float, centerY: Float): Editor {
      // Zoom is dropped unless back already shows that page, so a chained call must set the page
      // first.
      if (this@EditorScreenDistributor.screenData.back.pageIndex != pageIndex) {
        return this
      }

      this@EditorScreenDistributor.screenData.back.scale = scale
      this@EditorScreenDistributor.screenData.back.centerX = centerX
      this@EditorScreenDistributor.screenData.back.centerY = centerY
      return this
    }

    override fun setPageIndex(pageIndex: Int, inPoint: Double): Editor {
      // The same page keeps its zoom and playback; a new page resets zoom to 1 at the center,
      // stops playback and starts at inPoint.
      if (this@EditorScreenDistributor.screenData.back.pageIndex == pageIndex) {
        return this
      }

      this@EditorScreenDistributor.screenData.back.pageIndex = pageIndex
      this@EditorScreenDistributor.screenData.back.scale = 1F
      this@EditorScreenDistributor.screenData.back.centerX = 0.5F
      this@EditorScreenDistributor.screenData.back.centerY = 0.5F
      this@EditorScreenDistributor.screenData.back.isPlaying = false
      this@EditorScreenDistributor.screenData.back.playToken = emptyUUIDString
      this@EditorScreenDistributor.screenData.back.currentTime = inPoint
      this@EditorScreenDistributor.screenData.back.isPlayEnded = false
      return this
    }

    override fun setPlaySettings(isPlaying: Boolean, playToken: String, currentTime: Double, isPlayEnded: Boolean): Editor {
      // Starting playback clears isPlayEnded whatever is passed: back.isPlaying false, call (true,
      // token, 3.0, true) stores isPlayEnded false.
      if (this@EditorScreenDistributor.screenData.back.isPlaying != isPlaying && isPlaying) {
        this@EditorScreenDistributor.screenData.back.isPlayEnded = false
      } else {
        this@EditorScreenDistributor.screenData.back.isPlayEnded = isPlayEnded
      }
      this@EditorScreenDistributor.screenData.back.isPlaying = isPlaying
      this@EditorScreenDistributor.screenData.back.playToken = playToken
      this@EditorScreenDistributor.screenData.back.currentTime = currentTime
      return this
    }

    override fun apply() {
      // No field differs from what was last published, so no send is triggered.
      if (this@EditorScreenDistributor.screenData.front == this@EditorScreenDistributor.screenData.back) {
        return
      }

      // The flip makes the staged values the front that pack() reads; setting isDirty here lets an
      // active loop pick them up.
      this@EditorScreenDistributor.lock.withLock {
        this@EditorScreenDistributor.screenData.flip()
        isDirty = true
      }

      send()

      // After the flip, back holds the previous state; copying front into it makes the next edit
      // start from what was just applied.
      this@EditorScreenDistributor.screenData.back.apply(this@EditorScreenDistributor.screenData.front)
    }

    /**
     * Discards values staged but never applied.
     */
    fun reset() {
      if (this@EditorScreenDistributor.screenData.front == this@EditorScreenDistributor.screenData.back) {
        return
      }

      this@EditorScreenDistributor.screenData.back.apply(this@EditorScreenDistributor.screenData.front)
    }
  }

  /**
   * One MyEditor is reused, and reset() drops edits left by an earlier edit() that never called
   * apply().
   */
  fun edit(): Editor {
    val editor = this.editor ?: MyEditor().also { this.editor = it }
    editor.reset()
    return editor
  }

  /**
   * Events are queued in the pointer back buffer under the lock, then sent like any other change.
   */
  fun onTrajectoryPointerEvent(event: TrajectoryPointerEvent) {
    runOnUi {
      if (this.isEnded) {
        return@runOnUi
      }

      this.lock.withLock {
        this.pointerBuffer.pushBack(event)
        isDirty = true
      }

      send()
    }
  }

  /**
   * Marks the distribution ended first so queued UI work is ignored, cancels the loop, stops
   * keep-alive and monitoring, then asks the core to end sharing; errors are posted and
   * cancellation is ignored.
   */
  override fun stopDistribution() {
    runOnUi {
      if (this.isEnded) {
        return@runOnUi
      }

      this.isEnded = true

      this.canceller?.cancel()
      this.canceller = null

      this.isDirty = false
      this.stopKeepAlive()
      this.stopWatchStatus()
      promiseWhen { params ->
        this.core.promiseEndScreenSharing(this.courseId).getOn(this.operator, params)
      }.finish { params ->
        val result = params.asResult()

        if (result.cancelToken.isCanceled == true) {
          return@finish
        }

        result.exception?.let { exception ->
          this.core.bus.post(ExceptionEvent(exception))
        }
      }.submitOn(ScreenDistributor.SCHEDULER)
    }
  }
}
