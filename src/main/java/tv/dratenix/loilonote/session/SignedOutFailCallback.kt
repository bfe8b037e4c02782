/*
 * Handles a failed restore in the same way as RenewalFailCallback, but branches on
 * SignedOutException instead of a raw 401. A signed-out failure clears the stored user and yields
 * null. Any other error is logged and a UserSessionCore is still returned with the existing user.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog

/**
 * Clears the stored user when signed out; otherwise keeps the session despite the error.
 */
internal class SignedOutFailCallback(
        private val outer: RestoreSessionStep,
        private val signedInUser: SignedInUser
): FailCallback<UserSessionCore> {
    override fun run(params: FailParams<UserSessionCore>): Deferred<UserSessionCore?> =
            defer {
                val exception = params.exception
                // SignedOutException is what ReauthFailCallback raises when the stored credentials
                // are rejected at login.
                if(exception is SignedOutException) {
                    outer.preferences.clearSignedInUser()
                    null
                }
                else {
                    // Errors other than signed-out, such as network failures, keep the current
                    // session rather than signing the user out.
                    LoiLog.w("Failed to renewal auth token. But ignoring error.", exception)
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
