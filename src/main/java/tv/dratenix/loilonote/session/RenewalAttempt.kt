/*
 * Runs one pass of the renewal loop. It gets a generic token through
 * unsafePromiseEnsureGenericToken, records it in the holder, then runs the outer function with
 * that token under the socket-timeout retry wrapper. A RenewalRetryCallback that shares the holder
 * reads the recorded token to expire it after a 401.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.RepeatParams

internal class RenewalAttempt(private val outer: AutoRenewalGenericAuthTokenFunction,
                              private val signedInTokenHolder: AtomicReference<SignedInToken?>) :
        (RepeatParams) -> Deferred<*> {
    override operator fun invoke(it: RepeatParams): Deferred<*> {
        return outer.core
                .unsafePromiseEnsureGenericToken()
                .succeeded { params ->
                    signedInTokenHolder.set(params.value)
                    outer.core.promiseRunWithRetrySocketTimeout(params.value, outer.function)
                            .get(params)
                }
                .get(it)
    }
}
