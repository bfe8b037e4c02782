package tv.dratenix.loilonote.view_models

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.runOnUi

/**
 * Base [AndroidViewModel] that provides standard loader functionality.
 * Allows to submit an asynchronous task,
 * and provides a standard [loaderState] lifecycle-aware observable.
 */
open class LoaderViewModel(application: Application) : AndroidViewModel(application) {

    val loaderState = MutableLiveData<LoaderState>()
    val loadedEvent = LiveEvent()

    /**
     * One-thread scheduler, so submitted promises run one at a time.
     */
    private val scheduler = Scheduler(1)
    private var hasRun = false
    private var canceller: Canceller? = null

    init {
        loaderState.value = LoaderState.Idle
    }

    override fun onCleared() {
        super.onCleared()
        clearState()
    }

    /**
     * Submits the [promise].
     */
    protected fun submit(promise: () -> Promise<Unit>) {
        submitOnScheduller(promise)
    }

    /**
     * Re-submits the [promise], overriding the previous state.
     */
    protected fun resubmit(promise: () -> Promise<Unit>) {
        reset()
        submitOnScheduller(promise)
    }

    private fun submitOnScheduller(promise: () -> Promise<Unit>) {
        // Only one run per reset: later submit calls are ignored until reset clears hasRun.
        if (hasRun) return
        hasRun = true
        loaderState.value = LoaderState.Running
        canceller = promise().finish { params ->
            runOnUi {
                val result = params.asResult()
                // Results of a cancelled run are dropped, so a reset or cleared model never sees
                // stale state.
                if (!result.cancelToken.isCanceled()) {
                    val exception = result.exception
                    if (exception != null) {
                        loaderState.value = LoaderState.Failure(exception)
                    } else {
                        // loadedEvent fires before the state returns to Idle, so Idle observers
                        // can rely on the load having finished.
                        loadedEvent()
                        loaderState.value = LoaderState.Idle
                    }
                }
            }
        }.submitOn(scheduler)
    }

    /**
     * Reports as if the loader never run.
     * Prepare the view model for another run of the task.
     */
    private fun reset() {
        // Clearing hasRun before cancelling lets the next submit start even if the old promise is
        // still winding down.
        hasRun = false
        canceller?.cancel()
        canceller = null
    }

    /**
     * Clears internal state. Loader state will be idle.
     */
    fun clearState() {
        // Setting value requires the main thread, so clearState must be called from the UI.
        loaderState.value = LoaderState.Idle
        reset()
    }
}
