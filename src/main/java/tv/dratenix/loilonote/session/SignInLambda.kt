/*
 * Performs a fresh sign-in for one Credential and produces a UserSessionCore. Invoked in a promise
 * chain, it checks connectivity, reads the server information once and calls login. The JSON reply
 * goes to SignInServerStep together with this lambda, which carries the preferences, client,
 * context, bus and status. On failure, the exception is mapped to a SignInException whose
 * localized message names the cause, and the original exception is kept as its cause.
 */
package tv.dratenix.loilonote.session

import android.content.Context
import com.squareup.otto.Bus
import java.net.BindException
import java.net.ConnectException
import java.net.HttpRetryException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.application_status.ApplicationStatus
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.SignInException
import tv.dratenix.loilonote.network.NetworkConnectionStatus
import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.napis.HttpClient
import tv.dratenix.napis.login
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.promiseWhen

// Signs in with the stored credential; failures are turned into a SignInException with a readable message.
internal open class SignInLambda(
        val networkStatus: NetworkConnectionStatus,
        val preferences: ApplicationPreferences,
        val httpClient: HttpClient,
        val credential: Credential,
        val context: Context,
        val bus : Bus,
        val applicationStatus: ApplicationStatus
) : (WhenParams) -> Deferred<UserSessionCore> {
    override fun invoke(it: WhenParams): Deferred<UserSessionCore> {
        // The online check happens before any login request is sent.
        networkStatus.ensureOnline()
        // Read once so that the login call and SignInServerStep use the same server value.
        val serverInformation = preferences.serverInformation
        // signInId and password must be non-null, while schoolId is passed through as it is.
        return promiseWhen({ httpClient.login(serverInformation, credential.signInId!!, credential.schoolId, credential.password!!).asJsonObject(true).promise().get(it) })
                .succeeded(SignInServerStep(this, serverInformation))
                .failed(object : FailCallback<UserSessionCore> {
                    // Every branch returns a failed deferred. Nothing recovers, so a failed login
                    // always ends as a SignInException.
                    override fun run(params: FailParams<UserSessionCore>): Deferred<UserSessionCore> {
                        // Connectivity is checked again before the error is translated, so being
                        // offline at failure time is handled before any mapping.
                        networkStatus.ensureOnline()
                        val exception = params.exception
                        // HTTP codes 500 through 505 inclusive get the connect-and-check-network
                        // text, while any other unlisted code is formatted in. For example, 404
                        // gives server_error_format with "404". Socket errors are split in a
                        // nested when because BindException, ConnectException,
                        // NoRouteToHostException and PortUnreachableException all extend
                        // SocketException. A ConnectException therefore reports "connect error",
                        // and a plain SocketException reports "socket error".
                        // SocketTimeoutException is not a SocketException, so it has its own
                        // branch.
                        when (exception) {
                            is HttpResponseException -> when (exception.code) {
                                in (500..505) -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.cannot_connect_to_server_and_check_network), exception))
                                // A 401 means the server rejected the sign-in id or password.
                                401 -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.incorrect_user_id_or_password), exception))
                                else -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.server_error_format, exception.code.toString()), exception))
                            }
                            is SocketTimeoutException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "socket timeout"), exception))
                            is SocketException -> when (exception) {
                                is BindException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "bind error"), exception))
                                is ConnectException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "connect error"), exception))
                                is NoRouteToHostException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "no route to host"), exception))
                                is PortUnreachableException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "port unreachable"), exception))
                                else -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "socket error"), exception))
                            }
                            is UnknownHostException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.server_or_address_not_resolved), exception))
                            is UnknownServiceException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "unknown service"), exception))
                            is HttpRetryException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "http retry error"), exception))
                            is ProtocolException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "protocol error"), exception))
                            is MalformedURLException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "malformed url"), exception))
                            is URISyntaxException -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.network_error_format, "syntax error"), exception))
                            else -> return deferFail<UserSessionCore>(SignInException(context.getString(R.string.failed_login, exception.message), exception))
                        }
                    }
                }).get(it)
    }
}
