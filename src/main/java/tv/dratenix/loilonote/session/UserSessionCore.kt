/*
 * Keeps one signed-in user's session and runs that user's network work through layers of retry and
 * token renewal. The companion's sign-in and restore factories, and the instance's token,
 * impersonation and sign-out promises, are placed on SIGN_IN_SCHEDULER. Each public user function
 * is built the same way: promiseRunWithAutoRetry wraps a renewal runner, which hands the caller's
 * function an HttpClientAndToken. Downloads add one more repeat layer on top of that. The
 * notification status lives in an atomic reference and each real change is posted on the bus,
 * while a concurrent map caches user tags by id.
 */
package tv.dratenix.loilonote.session

import android.content.Context
import com.google.gson.JsonObject
import com.squareup.otto.Bus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.application_status.ApplicationStatus
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.NotificationStatus
import tv.dratenix.loilonote.model.NotificationStatusEvent
import tv.dratenix.loilonote.model.RenewalAuthTokenException
import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.User
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.network.NetworkConnectionStatus
import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.loilonote.util.concurrent.ProgressDistributorMap
import tv.dratenix.loilonote.util.concurrent.SerialSchedulerMap
import tv.dratenix.napis.HttpClient
import tv.dratenix.napis.SignedInToken
import tv.dratenix.napis.logout
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.EntryParams
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

class UserSessionCore(
        val context: Context,
        val bus: Bus,
        val preferences: ApplicationPreferences,
        val applicationStatus: ApplicationStatus,
        val networkStatus: NetworkConnectionStatus,
        internal val _httpClient: HttpClient,
        val signedInUser: SignedInUser
) {
    companion object {
        /**
         * Private scheduler shared by promiseRestore, promiseSignIn, promiseEnsureGenericToken,
         * promiseEnsureToken, promiseImpersonate, promiseSignOut and promiseFullySignOut;
         * promiseUnsafeSignOut and unsafePromiseEnsureGenericToken do not call promiseOn with it.
         */
        private val SIGN_IN_SCHEDULER = Scheduler(1)
        val NOTE_FILE_ACCESSOR = Scheduler(1)
        val USER_STATUS_REPORTER = Scheduler(1)
        val SUBMISSION_UPDATER = Scheduler(1)

        // Returns null when the user id or the user name is missing.
        internal fun parseUser(userObject: JsonObject): User? {
            // An id of 0 is rejected just like a missing field, so {"user_id":0,"username":"a"}
            // yields null.
            val userId = userObject.getNamedLong("user_id")
            if (userId == 0L) {
                return null
            }

            // Only username is required here: the elvis return makes the whole parse null without
            // it, while the names, lang and is_teacher are passed through as read.
            return User(
                    userId,
                    userObject.getNamedString("username") ?: return null,
                    userObject.getNamedString("first_name"),
                    userObject.getNamedString("last_name"),
                    userObject.getNamedString("lang"),
                    userObject.getNamedBoolean("is_teacher")
            )
        }

        /**
         * Runs RestoreSessionStep asynchronously, whereas restore below builds a core directly
         * from preferences.
         */
        fun promiseRestore(
                context: Context,
                bus: Bus,
                preferences: ApplicationPreferences,
                applicationStatus: ApplicationStatus,
                networkStatus: NetworkConnectionStatus,
                httpClient: HttpClient
        ) = promiseWhen(
                RestoreSessionStep(preferences, networkStatus, context, bus, applicationStatus, httpClient)
        ).promiseOn(SIGN_IN_SCHEDULER)

        fun promiseSignIn(
                context: Context,
                bus: Bus,
                preferences: ApplicationPreferences,
                applicationStatus: ApplicationStatus,
                networkStatus: NetworkConnectionStatus,
                httpClient: HttpClient,
                credential: Credential
        ) = promiseWhen(
                SignInLambda(networkStatus, preferences, httpClient, credential, context, bus, applicationStatus)
        ).promiseOn(SIGN_IN_SCHEDULER)

        /**
         * Static forwarders to the private instance methods, so callers outside this class can
         * start a sign-out through the companion.
         */
        fun promiseFullySignOut(core: UserSessionCore) = core.promiseFullySignOut()
        fun promiseSignOut(core: UserSessionCore) = core.promiseSignOut()

        /**
         * Fails with UnsupportedOperationException when preferences hold no signed-in user; no
         * network call is made.
         */
        fun restore(
                context: Context,
                bus: Bus,
                preferences: ApplicationPreferences,
                applicationStatus: ApplicationStatus,
                networkStatus: NetworkConnectionStatus,
                httpClient: HttpClient
        ): UserSessionCore =
                UserSessionCore(
                        context,
                        bus,
                        preferences,
                        applicationStatus,
                        networkStatus,
                        httpClient,
                        preferences.restoreSignedInUser()
                                ?: throw UnsupportedOperationException("Missing signed in user.")
                )
    }

    /**
     * Read once at construction, so later changes to preferences.clientId are not seen by this
     * core.
     */
    val clientId = preferences.clientId
    val serialSchedulerMap = SerialSchedulerMap()
    val progressManager = ProgressDistributorMap<Progress>()
    /**
     * Default maxRetries for promiseRunWithAutoRetry when a caller gives none.
     */
    private val defaultRetryCount = 3
    /**
     * A ConcurrentHashMap lets storeUser and restoreUser be called from different threads without
     * extra locking.
     */
    private val usersDictionary = ConcurrentHashMap<Long, UserTag>()

    /**
     * Every new core starts as DISCONNECTED until the setter is called.
     */
    private val _notificationStatus = AtomicReference(NotificationStatus.DISCONNECTED)

    var notificationStatus: NotificationStatus
        get() = _notificationStatus.get()
        internal set(value) {
            // getAndSet swaps atomically, so only a change posts an event; setting the same value
            // twice posts once.
            val previousStatus = _notificationStatus.getAndSet(value)
            if (previousStatus !== value) {
                bus.post(NotificationStatusEvent(notificationStatus))
            }
        }

    fun storeUser(user: UserTag) {
        // Empty tags are dropped so they never replace a stored tag; a second non-empty tag with
        // the same id replaces the first.
        if (user.isEmpty()) {
            return
        }
        usersDictionary[user.id] = user
    }

    /**
     * Returns null for an id never stored.
     */
    fun restoreUser(id: Long) = usersDictionary[id]

    internal fun <TOut> promiseRunWithRetrySocketTimeout(
            fn: (SuccessParams<HttpClient>) -> Deferred<TOut>
    ): Promise<TOut> {
        // Each attempt gets a client prepared with its zero-based attempt index, so later retries
        // can use different settings. SocketTimeoutUntilCallback decides whether a failure leads to
        // another attempt.
        return promiseRepeat {
            // The repeat's cancel token, scope and tag are passed through unchanged; only the
            // client differs per attempt.
            fn(SuccessParams(
                    _httpClient.prepare(it.index.get()),
                    it.cancelToken,
                    it.scope,
                    it.tag
            ))
        }.until(SocketTimeoutUntilCallback(this))
    }

    /**
     * Same retry loop, but every attempt pairs its prepared client with the one token given here,
     * which is not renewed between attempts.
     */
    internal fun <TOut> promiseRunWithRetrySocketTimeout(
            token: SignedInToken,
            fn: (SuccessParams<HttpClientAndToken>) -> Deferred<TOut>
    ) = promiseRepeat {
        fn(SuccessParams(
                HttpClientAndToken(_httpClient.prepare(it.index.get()), token),
                it.cancelToken,
                it.scope,
                it.tag
        ))
    }.until(SocketTimeoutUntilCallback(this))

    private fun <TOut> promiseRunWithAutoRetry(
            fn: (EntryParams) -> Deferred<TOut>,
            maxRetries: Int = defaultRetryCount,
            excludeHttpErrors: List<Int>? = null
    ): Promise<TOut> {
        // By default an operation runs for up to 3 retries. Statuses in excludeHttpErrors are
        // passed to AutoRetryUntilCallback so they can be left out of retrying.
        return promiseRepeat(fn).until(AutoRetryUntilCallback(maxRetries, excludeHttpErrors))
    }

    /**
     * Runs EnsureGenericTokenFunction for this core without promiseOn; promiseEnsureGenericToken
     * adds SIGN_IN_SCHEDULER.
     */
    internal fun unsafePromiseEnsureGenericToken() = promiseWhen(EnsureGenericTokenFunction(this))
    internal fun promiseEnsureGenericToken() = unsafePromiseEnsureGenericToken().promiseOn(SIGN_IN_SCHEDULER)

    /**
     * The cast is unchecked: the promise from AutoRenewalGenericAuthTokenFunction is assumed to
     * yield TOut.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <TOut> unsafePromiseRunWithAutoRenewalGenericAuthToken(
            fn: (SuccessParams<HttpClientAndToken>) -> Deferred<TOut>
    ) = promiseWhen(AutoRenewalGenericAuthTokenFunction(this, fn)) as Promise<TOut>

    /**
     * Runner used by promiseRunGenericUserFunction; the cast is unchecked in the same way as
     * above.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <TOut> promiseRunWithAutoRenewalGenericAuthToken(
            fn: (SuccessParams<HttpClientAndToken>) -> Deferred<TOut>
    ) = promiseWhen(AutoRenewalGenericAuthTokenRunner(this, fn)) as Promise<TOut>

    // Maps token renewal failures to sign-out or renewal exceptions.
    internal fun promiseEnsureToken() =
            promiseWhen(EnsureTokenLambda(this)).failed {
                val error = it.exception
                when {
                    // Failures already typed as renewal or sign-out failures pass through
                    // unchanged, so they are never wrapped twice.
                    error is RenewalAuthTokenException -> it.asDeferred()
                    error is SignedOutException -> it.asDeferred()
                    error is HttpResponseException -> when {
                        // A 401 becomes a SignedOutException carrying the incorrect user id or
                        // password message; a code that HttpUtils.canRetry accepts becomes
                        // RenewalAuthTokenException(true); any other code, or any non-HTTP error,
                        // becomes RenewalAuthTokenException(false).
                        error.code == 401 ->
                            deferFail<SignedInToken>(SignedOutException(context.getString(R.string.incorrect_user_id_or_password), error, true))
                        HttpUtils.canRetry(error.code) ->
                            deferFail<SignedInToken>(RenewalAuthTokenException(true, error))
                        else ->
                            deferFail<SignedInToken>(RenewalAuthTokenException(false, error))
                    }
                    else ->
                        deferFail<SignedInToken>(RenewalAuthTokenException(false, error))
                }
            }.promiseOn(SIGN_IN_SCHEDULER)

    /**
     * Non-generic counterpart used by both promiseRunUserFunction overloads; its cast is unchecked
     * as well.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <TOut> promiseRunWithAutoRenewalAuthToken(
            fn: (SuccessParams<HttpClientAndToken>) -> Deferred<TOut>
    ) = promiseWhen(AutoRenewalAuthTokenRunner(this, fn)) as Promise<TOut>

    /**
     * Retry is the outer layer and renewal the inner one, so each of up to 3 retries builds a
     * fresh renewal runner around the function.
     */
    fun <TOut> promiseRunGenericUserFunction(
            function: (SuccessParams<HttpClientAndToken>) -> Deferred<TOut>
    ) = promiseRunWithAutoRetry({ promiseRunWithAutoRenewalGenericAuthToken(function).get(it) })

    /**
     * When called with one argument, Kotlin picks this overload over the next one, because it
     * needs no default value.
     */
    fun <TOut> promiseRunUserFunction(
            function: (SuccessParams<HttpClientAndToken>) -> Deferred<TOut>
    ) = promiseRunWithAutoRetry({ promiseRunWithAutoRenewalAuthToken(function).get(it) })

    /**
     * Passes excludeHttpErrors to AutoRetryUntilCallback so that the listed statuses can be left
     * out of retrying.
     */
    fun <TOut> promiseRunUserFunction(
            function: (SuccessParams<HttpClientAndToken>) -> Deferred<TOut>,
            excludeHttpErrors: List<Int>? = null
    ) = promiseRunWithAutoRetry(
            { promiseRunWithAutoRenewalAuthToken(function).get(it) },
            excludeHttpErrors = excludeHttpErrors
    )

    /**
     * Each download attempt runs the whole promiseRunUserFunction chain, with its own retries, and
     * DownloadRetryCallback, built with this core and 20, decides whether to repeat.
     */
    fun <TOut> promiseRunDownload(
            function: (SuccessParams<HttpClientAndToken>) -> Deferred<TOut>
    ) = promiseRepeat { promiseRunUserFunction(function).get(it) }.until(DownloadRetryCallback<TOut>(this, 20))

    /**
     * ImpersonateSuccessCallback runs only after ImpersonateStep succeeds, and the chain as a
     * whole runs on SIGN_IN_SCHEDULER.
     */
    fun promiseImpersonate(userId: Long) =
            promiseWhen(ImpersonateStep(this, userId))
                    .succeeded(ImpersonateSuccessCallback(this))
                    .promiseOn(SIGN_IN_SCHEDULER)

    /**
     * Any failure in this chain, including the logout request, goes to SignOutFailCallback.
     */
    internal fun promiseUnsafeSignOut(): Promise<Unit> =
            promiseWhen {
                // A user who is not personalized has nothing to sign out of, so this succeeds at
                // once.
                if (!signedInUser.isPersonalized) {
                    deferSuccess(Unit)
                } else {
                    // The token is read before invalidateUser, so the logout request uses the
                    // token held when sign-out began.
                    val token = signedInUser.token

                    signedInUser.invalidateUser()

                    // A generic user is saved again in its invalidated state, while any other user
                    // is removed from preferences.
                    if (signedInUser.isGenericUser) {
                        preferences.saveSignedInUser(signedInUser)
                    } else {
                        preferences.clearSignedInUser()
                    }

                    when {
                        // Local state is already cleared, so an expired token skips the server
                        // call and still succeeds.
                        token.isExpired -> {
                            LoiLog.i("Already auth token expired.")
                            deferSuccess(Unit)
                        }
                        else -> _httpClient.longConnectTimeout().logout(
                            token
                        ).noBody().promise().succeeded(SignOutSucceededCallback).get(it)
                    }
                }
            }.failed(SignOutFailCallback)

    /**
     * Adds SIGN_IN_SCHEDULER to the unsafe sign-out; promiseFullySignOut instead runs
     * FullySignOutStep on the same scheduler.
     */
    private fun promiseSignOut() = promiseUnsafeSignOut().promiseOn(SIGN_IN_SCHEDULER)

    private fun promiseFullySignOut() =
            promiseWhen(FullySignOutStep(this)).promiseOn(SIGN_IN_SCHEDULER)

    /**
     * Compares the frontend URL of the active token, generic or personal, with the one in
     * preferences, ignoring case, so URLs that differ only in letter case count as unchanged.
     */
    fun isServerUrlChanged(): Boolean {
        val serverUrl = preferences.serverInformation
        return try {
            when {
                signedInUser.isGenericUser ->
                    !signedInUser.genericToken.server.frontendUrl.equals(
                            serverUrl.frontendUrl,
                            ignoreCase = true
                    )
                else ->
                    !signedInUser.token.server.frontendUrl.equals(
                            serverUrl.frontendUrl,
                            ignoreCase = true
                    )
            }
        } catch (error: Exception) {
            // Any exception while reading the token or its server is reported as no change.
            false
        }
    }
}
