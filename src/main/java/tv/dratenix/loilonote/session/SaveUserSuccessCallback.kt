/*
 * Finishes a successful restore. It persists the SignedInUser, then builds a UserSessionCore from
 * RestoreSessionStep's dependencies. The incoming success value is ignored.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class SaveUserSuccessCallback(
        private val outer: RestoreSessionStep,
        private val signedInUser: SignedInUser
): SuccessCallback<Any?, UserSessionCore> {
    override fun run(params: SuccessParams<Any?>): Deferred<UserSessionCore> = defer {
        // The user is saved before the session object is created, so the stored data matches the
        // session being returned.
        outer.preferences.saveSignedInUser(signedInUser)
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
