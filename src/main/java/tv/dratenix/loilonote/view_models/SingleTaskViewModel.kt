/*
 * Runs one promise-returning task for a ViewModel and delivers its outcome to result on the UI
 * thread through runOnUi. submit does nothing once a task has been submitted. resubmit first calls
 * reset, which clears the flags and cancels the pending task, so a new task can start. Subclasses
 * post progress themselves.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Result
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.runOnUi

/**
 * 単発のタスクを実行するだけのViewModelの実装を補助する
 */
abstract class SingleTaskViewModel<T, U>(
	application: Application
) : AndroidViewModel(application) {

	val result = MutableLiveData<Result<T>>()

	var hasRunning = false
		private set

	val progress = MutableLiveData<U>()

	private val scheduler = Scheduler(1)

	/**
	 * This is set on the first submit and cleared only by reset. Without a reset, any later submit
	 * returns at once.
	 */
	private var hasRun = false
	private var canceller: Canceller? = null

	protected fun submit(promise: () -> Promise<T>) = submitOnScheduler(promise)

	protected fun resubmit(promise: () -> Promise<T>) {
		reset()
		submitOnScheduler(promise)
	}

	private fun submitOnScheduler(promise: () -> Promise<T>) {
		if (hasRun) {
			return
		}

		hasRun = true
		hasRunning = true
		canceller = promiseWhen {
			promise().get(it)
		}.finish {
			runOnUi {
				val result = it.asResult()
				// hasRunning is cleared here only for results that were not cancelled. When reset
				// cancels a task, it clears the flag itself before cancelling.
				if (!result.cancelToken.isCanceled) {
					if (result.exception != null) {
						hasRunning = false
					} else {
						hasRunning = false
					}
				}

				// This is assigned even when the result was cancelled, so observers also receive
				// the outcome of a task dropped by reset.
				this.result.value = it.asResult()
			}
		}.submitOn(scheduler)
	}

	fun reset() {
		hasRun = false
		hasRunning = false
		canceller?.cancel()
		canceller = null
	}

	override fun onCleared() {
		super.onCleared()
		reset()
	}

	val value: T?
		get() = result.value?.value
}
