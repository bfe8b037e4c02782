package tv.dratenix.loilonote.application_status

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.support.LoiLog

/**
 * An [Application.ActivityLifecycleCallbacks] implementation to track the application
 * foreground/background state (via activity life-cycles).
 */
class ApplicationStatusMonitor : Application.ActivityLifecycleCallbacks, ApplicationStatus {

    /**
     * The current foreground/background state.
     */
    private val _isActive = AtomicBoolean()
    override val isActive: Boolean
        get() = _isActive.get()

    /**
     * The current started and resumed activity count.
     */
    private var startedAndResumedCount: Int = 0

    /**
     * Is foreground state?
     */
    private var isForeground: Boolean = false

    /**
     * The handle of the posted 'evaluate' callback.
     */
    private var delayHandle: Cancellable? = null

    /**
     * Cancel the 'delayed evaluate' callback.
     */
    private fun cancelEvaluate() {
        val h = delayHandle
        h?.cancel()
        delayHandle = null
    }

    /**
     * Post the 'delayed evaluate' callback on the UI thread, replacing any pending one.
     */
    private fun postEvaluate(context: Context) {
        delayHandle?.cancel()
        val app = context.drateNixApp
        // Posting defers the decision until after the current lifecycle transition, so a stop
        // followed by a resume never toggles the state.
        delayHandle = postOnUiWithCancel {
            // Cleared first so a later cancelEvaluate does not cancel an already finished
            // callback.
            delayHandle = null
            if (isForeground) {
                // getAndSet posts the event only on an actual transition, so repeated resumes post
                // nothing.
                if (!_isActive.getAndSet(true)) {
                    LoiLog.d("Application is foreground.")

                    app.busPost(ApplicationStatusEvent(this))

                    // Network status is rechecked only on entering the foreground.
                    app.checkNetworkConnectionStatus()
                }

            } else {
                if (_isActive.getAndSet(false)) {
                    LoiLog.d("Application is backgrounded.")

                    app.busPost(ApplicationStatusEvent(this))
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        startedAndResumedCount++
    }

    override fun onActivityResumed(activity: Activity) {
        // Started and resumed both increment, so one visible activity counts as two.
        startedAndResumedCount++

        isForeground = true
        postEvaluate(activity)
    }

    /**
     * Cancelling here drops a pending foreground evaluation when the activity pauses before it
     * runs.
     */
    override fun onActivityPaused(activity: Activity) {
        startedAndResumedCount--

        cancelEvaluate()
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so an unmatched stop cannot drive the count negative.
        startedAndResumedCount = max(0, startedAndResumedCount - 1)

        // Only evaluate this when no more activities are in the foreground.
        if (startedAndResumedCount == 0) {
            isForeground = false
            postEvaluate(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
