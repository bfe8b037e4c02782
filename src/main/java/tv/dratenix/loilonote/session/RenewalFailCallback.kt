/*
 * Handles a failed token renewal during session restore. HTTP 401 clears the stored user and
 * yields null, meaning no session. Any other error is logged and ignored, and a UserSessionCore is
 * built from RestoreSessionStep's dependencies and the existing SignedInUser.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog

/**
 * Clears the stored user on 401; otherwise keeps the session despite the error.
 */
internal class RenewalFailCallback(
        private val outer: RestoreSessionStep,
        private val signedInUser: SignedInUser
): FailCallback<UserSessionCore> {
    override fun run(params: FailParams<UserSessionCore>): Deferred<UserSessionCore?> =
            defer {
                val exception = params.exception
                if (exception is HttpResponseException && exception.code == 401) {
                    LoiLog.w("Logged out, because User id or Password is incorrect.")
                    // The stored user is cleared so it is not restored again with rejected
                    // credentials.
                    outer.preferences.clearSignedInUser()
                    null
                } else {
                    LoiLog.w("Failed to renewal auth token. But ignoring error.", exception)
                    // The session keeps the SignedInUser as it was before the failed renewal, with
                    // its old token.
                    UserSessionCore(
                            outer.context,
                            outer.bus,
                            outer.preferences,
                            outer.applicationStatus,
                            outer.networkStatus,
                            outer.httpClient,
                            signedInUser)
                }
            }
}
