/*
 * Recovers a request that failed with HTTP 401. It signs in again with the stored credential,
 * checks that the new account is a master (generic) user, renews and persists the generic token,
 * then impersonates the stored user id. The impersonation response replaces the original failure.
 * Each step in the promiseWhen chain consumes the previous step's result, so the order is fixed.
 * Any failure other than 401 passes through unchanged.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.InvalidUserTypeException
import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.napis.ServerInformation
import tv.dratenix.napis.SignedInToken
import tv.dratenix.napis.impersonate
import tv.dratenix.napis.login
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

/**
 * On 401, signs in again with the stored credential as the generic user and impersonates the user.
 */
internal class ReauthFailCallback(
        private val outer: RestoreSessionStep,
        private val signedInUser: SignedInUser
): FailCallback<ResponseJsonObject> {
    override fun run(params: FailParams<ResponseJsonObject>): Deferred<ResponseJsonObject> {
        val exception = params.exception
        if(exception is HttpResponseException && exception.code == 401) {
            return promiseWhen {
                val credential = signedInUser.credential
                // Casts the generic token's server to ServerInformation, and asserts that the
                // sign-in id and password are non-null.
                outer.httpClient.login(signedInUser.genericToken.server as ServerInformation,
                        credential.signInId!!, credential.schoolId, credential.password!!)
                        .asJsonObject().promise().get(it)
            }.failed {
                val ex = it.exception
                // A second 401, this time on login, means the stored credentials themselves are
                // rejected. It is turned into SignedOutException(true), the type
                // SignedOutFailCallback treats as signed out.
                if(ex is HttpResponseException && ex.code == 401) {
                    LoiLog.w("Logged out, because User id or Password is incorrect.")
                    deferFail<ResponseJsonObject>(SignedOutException(true))
                }
                else {
                    // Other login failures, such as network errors, propagate as they are.
                    it.asDeferred()
                }
            }.succeeded<SignedInToken> {
                defer {
                    val json = it.value.body
                    // This is the inverse of PersonalUserSuccessCallback: the re-login must return
                    // a master account.
                    if(!json.getNamedBoolean("is_master")) {
                        throw InvalidUserTypeException("Not generic user.")
                    }
                    val user = UserSessionCore.parseUser(json)!!
                    val token = json.getNamedString("token")!!
                    val apiVersion = json.getNamedLong("api_version")
                    val schoolName = json.getNamedString("school_name") ?: ""
                    val genericToken = signedInUser.renewalGenericUser(
                            user,
                            token,
                            apiVersion,
                            schoolName
                    )
                    // The user is persisted before impersonation, so the renewed generic token is
                    // already saved even if impersonation then fails.
                    outer.preferences.saveSignedInUser(signedInUser)
                    genericToken
                }
            }.succeeded<ResponseJsonObject> {
                val signedInToken = it.value
                // Impersonates the stored user id using the fresh generic token; this response
                // becomes the callback's value.
                outer.httpClient.impersonate(signedInToken, signedInUser.user.userId)
                        .asJsonObject().promise().get(it)
            }.get(params)
        }
        else {
            // Failures that are not 401 are returned unchanged.
            return params.asDeferred()
        }
    }
}
