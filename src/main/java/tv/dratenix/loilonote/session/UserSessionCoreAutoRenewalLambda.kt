package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseRepeat

/**
 * Wraps a call on core so that a failed result is tried once more, giving at most two runs; the
 * last result is returned either way.
 */
internal class UserSessionCoreAutoRenewalLambda<T> (
  private val core: UserSessionCore,
  private val function: (UserSessionCore) -> Deferred<T>
) : (WhenParams) -> Deferred<T> {

  override operator fun invoke (it: WhenParams): Deferred<T> {
    // Result of the latest attempt, checked to decide whether to run again
    val endState = AtomicReference<Deferred<T>>()

    return promiseRepeat {
      // Stored before the until check runs, so the check always reads this attempt's result rather
      // than an earlier one.
      function(core).also { endState.set(it) }
    }.until { untilParams ->
      // Stops on success or after two attempts
      defer { endState.get()?.asResult()?.exception == null || untilParams.index.getAndIncrement() + 1 >= 2 }
    }.get(it)
  }

}
