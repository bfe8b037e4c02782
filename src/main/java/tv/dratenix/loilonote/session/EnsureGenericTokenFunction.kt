/*
 * Makes sure the session holds an unexpired generic sign-in token, reusing the cached one or
 * logging in again with the stored credentials. The login runs through the core's socket-timeout
 * retry wrapper, and the JSON reply is checked and turned into a renewed token that is saved to
 * preferences. Every failure is mapped to either SignedOutException or RenewalAuthTokenException
 * before it reaches the caller's chain, which this function joins through its WhenParams.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.InvalidUserTypeException
import tv.dratenix.loilonote.model.RenewalAuthTokenException
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.napis.HttpClient
import tv.dratenix.napis.SignedInToken
import tv.dratenix.napis.login
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

internal class EnsureGenericTokenFunction(private val core: UserSessionCore) :
        (WhenParams) -> Deferred<SignedInToken> {
    override operator fun invoke(it: WhenParams): Deferred<SignedInToken> {
        val genericToken = core.signedInUser.genericToken

        // A still-valid cached token returns at once with no network call.
        if (!genericToken.isExpired)
            return deferSuccess(genericToken)

        return core
                .promiseRunWithRetrySocketTimeout { params: SuccessParams<HttpClient> ->
                    val credential = core.signedInUser.credential
                    // Logs in against the server of the current generic token, using the saved id,
                    // school and password.
                    params.value.login(
                            core.signedInUser.genericToken.server,
                            credential.signInId!!,
                            credential.schoolId,
                            credential.password!!)
                            .asJsonObject(true)
                            .promise()
                            .get(params)
                }
                .succeeded { params ->
                    defer {
                        val body = params.value.body
                        val code = params.value.code

                        // This is checked before ensureSuccessStatusCode so that a rejected
                        // network gets its own forbidden-network message, and the failed handler
                        // below passes this exception through unchanged.
                        if (code == 403 && body.getNamedString("message") ==
                                "invalid IP address") {
                            throw RenewalAuthTokenException(false,
                                    core.context.getString(R.string.forbidden_network),
                                    HttpResponseException(code))
                        }

                        HttpUtils.ensureSuccessStatusCode(params.value)

                        // Only a reply flagged is_master is accepted as a generic user.
                        if (!body.getNamedBoolean("is_master"))
                            throw InvalidUserTypeException("Not generic user.")

                        val user = UserSessionCore.parseUser(body)!!
                        val authToken = body.getNamedString("token")!!
                        val apiVersion = body.getNamedLong("api_version")
                        val schoolName = body.getNamedString("school_name") ?: ""

                        val newSignedInToken = core.signedInUser.renewalGenericUser(
                                user, authToken, apiVersion, schoolName)

                        // Saving after renewalGenericUser means the stored user already carries
                        // the new token.
                        core.preferences.saveSignedInUser(core.signedInUser)

                        return@defer newSignedInToken
                    }
                }
                .failed { params ->
                    val exception = params.exception

                    if (exception is RenewalAuthTokenException)
                        return@failed params.asDeferred()
                    else if (exception is HttpResponseException) {
                        val code = exception.code

                        // A 401 surfaces as SignedOutException with the incorrect-id-or-password
                        // string, while a code that HttpUtils.canRetry accepts becomes a
                        // RenewalAuthTokenException with true as its first argument.
                        if (code == 401)
                            return@failed deferFail(SignedOutException(
                                    core.context.getString(R.string.incorrect_user_id_or_password),
                                    exception, true))
                        else if (HttpUtils.canRetry(code))
                            return@failed deferFail(RenewalAuthTokenException(true, exception))
                    }

                    // Everything else, including non-HTTP errors such as a missing token field,
                    // ends as RenewalAuthTokenException with false.
                    deferFail(RenewalAuthTokenException(false, exception))
                }
                .get(it)
    }
}
