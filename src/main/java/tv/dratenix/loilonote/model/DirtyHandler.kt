/*
 * Debounces a dirty flag. setDirty moves a settle deadline forward and starts a poll timer, which
 * calls onSettled(false) once the deadline has passed. handleImmediate and promiseHandleImmediate
 * call onSettled(true) at once. Each settle run snapshots targetMills and clears the flag only if
 * the deadline did not move meanwhile, so edits made during a save keep it dirty. suspend cancels
 * the timer and any settle call, and resume restarts them.
 */
package tv.dratenix.loilonote.model

import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.promiseSuccess
import tv.dratenix.support.LoiLog

class DirtyHandler(
    private val scheduler: Scheduler,
    private val pollIntervalMills: Long,
    private val settleIntervalMills: Long,
    private val onSettled: (Boolean) -> Promise<Unit>,
    private val onTick: () -> Unit = {},
) : DirtyState {

    override val isDirty: Boolean
        get() = _isDirty
    private var _isDirty = false

    private var isSuspended = false

    private var delayHandle: Cancellable? = null
    private var settleHandle: Canceller? = null
    private var targetMills = 0L

    override fun setDirty() {
        // Every call moves the deadline, even when already dirty, so a burst settles only after
        // the last edit; e.g. edits at 0 and 400 ms with a 1000 ms interval settle no earlier than
        // 1400 ms.
        targetMills = System.currentTimeMillis() + settleIntervalMills
        if (isDirty) return
        _isDirty = true
        setTimer()
    }

    override fun clearDirty() {
        if (!isDirty) return
        _isDirty = false
        // Both handles are cancelled so neither a pending poll nor a running settle callback acts
        // on the cleared flag.
        delayHandle?.cancel()
        delayHandle = null
        settleHandle?.cancel()
        settleHandle = null
    }

    fun suspend() {
        if (isSuspended) return
        isSuspended = true
        delayHandle?.cancel()
        delayHandle = null
        settleHandle?.cancel()
        settleHandle = null
    }

    fun resume() {
        if (!isSuspended) return
        isSuspended = false
        if (isDirty) {
            // A fresh deadline makes the restarted timer wait a full settle interval.
            targetMills = System.currentTimeMillis() + settleIntervalMills
            setTimer()
        }
    }

    fun promiseHandleImmediate(): Promise<Unit> {
        if (!isDirty) return promiseSuccess(Unit)
        // Suspending stops polling and any background settle so they cannot overlap this forced
        // run; the callback always calls resume, whatever the outcome.
        suspend()
        val snapshotMills = targetMills
        return onSettled(true).let { promise ->
            val p = promise.then { params ->
                callOnUi {
                    val result = params.asResult()
                    if (!result.cancelToken.isCanceled) {
                        val e = result.exception
                        if (e != null) {
                            LoiLog.w("Failed to handle dirty.", e)
                        } else if (isDirty && targetMills == snapshotMills) {
                            // Only clear when nothing changed while settling
                            _isDirty = false
                        }
                    }
                    resume()
                }
            }
            p.promiseOn(scheduler)
        }
    }

    fun handleImmediate() {
        // Unlike the promise variant, this does nothing while suspended and keeps its settle call
        // in settleHandle so it can be cancelled.
        if (!isDirty || isSuspended) return
        delayHandle?.cancel()
        delayHandle = null
        settleHandle?.cancel()
        settleHandle = null
        val snapshotMills = targetMills
        settleHandle = onSettled(true).then { params ->
            callOnUi {
                val result = params.asResult()
                if (result.cancelToken.isCanceled) return@callOnUi
                result.exception?.let { e ->
                    settleHandle = null
                    LoiLog.w("Failed to handle dirty.", e)
                    if (isDirty) {
                        // On failure the deadline is pushed a full interval ahead, so retries are
                        // spaced out rather than immediate.
                        targetMills = System.currentTimeMillis() + settleIntervalMills
                        setTimer()
                    }
                    return@callOnUi
                }
                settleHandle = null
                if (isDirty) {
                    // An unchanged deadline means no setDirty ran during the save; otherwise the
                    // flag stays set and polling resumes.
                    if (targetMills == snapshotMills) {
                        _isDirty = false
                    } else {
                        setTimer()
                    }
                }
            }
        }.submitOn(scheduler)
    }

    private fun setTimer() {
        if (isSuspended) return
        delayHandle = postOnUiWithCancel({
            delayHandle = null
            if (!isDirty || isSuspended) return@postOnUiWithCancel
            onTick()
            val snapshotMills = targetMills
            // Before the deadline the timer just re-posts itself, polling every pollIntervalMills,
            // with onTick run on each poll.
            if (System.currentTimeMillis() < snapshotMills) {
                setTimer()
                return@postOnUiWithCancel
            }
            settleHandle = onSettled(false).then { params ->
                callOnUi {
                    val result = params.asResult()
                    // A cancelled token means suspend or clearDirty has already taken over, so the
                    // result is ignored.
                    if (result.cancelToken.isCanceled) return@callOnUi
                    result.exception?.let { e ->
                        settleHandle = null
                        LoiLog.w("Failed to handle dirty.", e)
                        if (isDirty) {
                            targetMills = System.currentTimeMillis() + settleIntervalMills
                            setTimer()
                        }
                        return@callOnUi
                    }
                    settleHandle = null
                    if (isDirty) {
                        if (targetMills == snapshotMills) {
                            _isDirty = false
                        } else {
                            setTimer()
                        }
                    }
                }
            }.submitOn(scheduler)
        }, pollIntervalMills)
    }
}
