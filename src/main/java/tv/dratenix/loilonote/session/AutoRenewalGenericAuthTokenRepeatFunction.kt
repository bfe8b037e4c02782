/*
 * Acts as one repeat step of AutoRenewalGenericAuthTokenRunner: it ensures a generic token, then
 * runs the parent's function with that token through promiseRunWithRetrySocketTimeout.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.RepeatParams

class AutoRenewalGenericAuthTokenRepeatFunction(private val parent: AutoRenewalGenericAuthTokenRunner, private val signedInTokenHolder: AtomicReference<SignedInToken?>) : (RepeatParams) -> Deferred<*> {
    override fun invoke(params: RepeatParams): Deferred<*> {
        return parent.core.promiseEnsureGenericToken()
                .succeeded {
                    // The token is stored before the call so the until callback can expire exactly
                    // this token if the call answers 401.
                    signedInTokenHolder.set(it.value)
                    parent.core.promiseRunWithRetrySocketTimeout(it.value, parent.function).get(it)
                }
                .get(params)
    }
}
