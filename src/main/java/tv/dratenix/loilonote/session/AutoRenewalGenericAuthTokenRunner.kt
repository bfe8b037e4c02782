/*
 * Pairs AutoRenewalGenericAuthTokenRepeatFunction with AutoRenewalGenericAuthTokenUntilCallback
 * under promiseRepeat, and passes this runner to both so they can reach core and function.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.promiseRepeat

/**
  * ジェネリックなトークンを要求する関数の結果が 401 になった場合に、
  * ジェネリックなトークンの有効期限を切らして再度関数を実行する。
  */
class AutoRenewalGenericAuthTokenRunner(
        val core: UserSessionCore,
        val function: (SuccessParams<HttpClientAndToken>) -> Deferred<*>
) : (WhenParams) -> Deferred<*> {
    override fun invoke(params: WhenParams): Deferred<*> {
        val maxRetries = 2
        // A new holder on each invoke links the token the repeat step used to the callback that
        // expires it, with no sharing between concurrent calls.
        val signedInTokenHolder = AtomicReference<SignedInToken?>()
        return promiseRepeat(AutoRenewalGenericAuthTokenRepeatFunction(this, signedInTokenHolder))
                .until(AutoRenewalGenericAuthTokenUntilCallback(this, maxRetries, signedInTokenHolder))
                .get(params)
    }
}
