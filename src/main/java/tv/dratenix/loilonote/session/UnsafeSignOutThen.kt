/*
 * Clears a generic user's session locally and then, only if the token has not expired, asks the
 * server to log out.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.logout
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ThenCallback
import tv.dratenix.promise.ThenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.support.LoiLog

internal class UnsafeSignOutThen(private val step: FullySignOutStep) : ThenCallback<Unit, Unit> {
    override fun run(params: ThenParams<Unit>): Deferred<Unit> {
        // Non-generic users have nothing to clear here, so the step succeeds at once.
        if (!step.core.signedInUser.isGenericUser) {
            return deferSuccess(Unit)
        }
        // 明示的に現在のトークンを取得する
        val currentToken = step.core.signedInUser.genericToken

        // 先にクリアする
        step.core.signedInUser.invalidateGenericUser()
        step.core.preferences.clearSignedInUser()

        if (currentToken.isExpired) { // トークンの期限が切れていたら、サインアウトのAPIをスキップ
            LoiLog.i("Already auth token expired.")
            return deferSuccess(Unit)
        }

        // Sends the token captured before invalidation, using a client with a long connect
        // timeout; SignOutSucceededCallback logs the result.
        return step.core._httpClient.longConnectTimeout().logout(currentToken)
                .noBody().promise()
                .succeeded(SignOutSucceededCallback)
                .get(params)
    }
}
