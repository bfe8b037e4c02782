/*
 * Supplies a SignedInToken to a promise chain: if the session's token has not expired it is
 * returned as is, otherwise the user is authenticated again and a renewed token is built from the
 * JSON reply. Generic users are renewed by impersonating their user id, using the core's generic
 * auth token with auto-renewal. Other users log in again with their stored credential, and that
 * call is retried on socket timeout. The reply is checked for a forbidden network, a failed status
 * and master accounts before the session's signed-in user is renewed and saved to preferences.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.InvalidUserTypeException
import tv.dratenix.loilonote.model.RenewalAuthTokenException
import tv.dratenix.napis.SignedInToken
import tv.dratenix.napis.impersonate
import tv.dratenix.napis.login
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

// Returns the current token, or signs in again and renews it when it has expired.
internal open class EnsureTokenLambda(
        protected val core: UserSessionCore
) : (WhenParams) -> Deferred<SignedInToken> {
    /**
     * Whether any network call happens depends only on the expiry check of the token currently
     * held by the session.
     */
    override fun invoke(it: WhenParams): Deferred<SignedInToken> {
        val token = core.signedInUser.token
        return if (!token.isExpired) {
            deferSuccess(token)
        } else {
            (promiseWhen({ if (core.signedInUser.isGenericUser) {
                core.unsafePromiseRunWithAutoRenewalGenericAuthToken(
                        ({ it -> it.value.client.impersonate(it.value.token, core.signedInUser.user.userId).asJsonObject(true).promise().get(it) })).get(it) }
            else {
                // The login reuses the server recorded in the expired token. A null signInId or
                // password throws a NullPointerException because of the !! operators.
                core.promiseRunWithRetrySocketTimeout(
                        { it ->
                            val credential = core.signedInUser.credential
                            (it.value).login(core.signedInUser.token.server, credential.signInId!!, credential.schoolId, credential.password!!).asJsonObject(true).promise().get(it) }).get(it) }
            }))
                    .succeeded(object : SuccessCallback<ResponseJsonObject, SignedInToken> {
                        override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<SignedInToken> = defer {
                            val body = params.value.body
                            val code = params.value.code
                            when(code) {
                                // A 403 whose message is exactly "invalid IP address" becomes a
                                // RenewalAuthTokenException with the forbidden-network text. Any
                                // other 403 falls through to the generic status check.
                                403 -> when(body.getNamedString("message")) {
                                    "invalid IP address" -> throw RenewalAuthTokenException(false, core.context.getString(R.string.forbidden_network), HttpResponseException(code))
                                }
                            }
                            // This runs after the 403 check so that the network case keeps its
                            // specific message.
                            HttpUtils.ensureSuccessStatusCode(params.value)
                            // Master accounts are rejected even when the server accepted the
                            // credentials.
                            if(body.getNamedBoolean("is_master"))
                                throw InvalidUserTypeException("Not personal user.")
                            // A reply without a parsable user throws here because of the !!
                            // operator.
                            val user = UserSessionCore.parseUser(body)!!
                            // The school name defaults to an empty string, and the teacher
                            // document group id is read only for teachers. The let saves the
                            // session to preferences and then passes renewalUser's result through
                            // unchanged.
                            return@defer core.signedInUser.renewalUser(
                                    user,
                                    body.getNamedString("token")!!,
                                    body.getNamedLong("api_version"),
                                    body.getNamedString("school_name") ?: "",
                                    body.getNamedLong("school_document_group_id"),
                                    if (user.isTeacher) body.getNamedLong("teacher_document_group_id") else null).let { core.preferences.saveSignedInUser(core.signedInUser);it }
                        }
                    }).get(it)
        }
    }
}
