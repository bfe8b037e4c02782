package tv.dratenix.loilonote

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.multidex.MultiDexApplication
import com.squareup.otto.Bus
import com.squareup.otto.Produce
import com.squareup.otto.Subscribe
import com.squareup.otto.ThreadEnforcer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.application_status.ApplicationStatusEvent
import tv.dratenix.loilonote.application_status.ApplicationStatusMonitor
import tv.dratenix.loilonote.back_end_status.BackEndStatusEvent
import tv.dratenix.loilonote.back_end_status.BackEndStatusManager
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.NoteState
import tv.dratenix.loilonote.model.NoteStateEvent
import tv.dratenix.loilonote.model.NoteUploadEvent
import tv.dratenix.loilonote.model.NoteUploadEventHolder
import tv.dratenix.loilonote.model.NotificationStatus
import tv.dratenix.loilonote.model.NotificationStatusEvent
import tv.dratenix.loilonote.model.SignInState
import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubmissionMessageEvent
import tv.dratenix.loilonote.network.NetworkConnectEvent
import tv.dratenix.loilonote.network.NetworkConnectionStatusManager
import tv.dratenix.loilonote.network.NetworkConnectivityMonitor
import tv.dratenix.loilonote.network.NetworkConnectivityMonitorCompat
import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.loilonote.session.UserSession
import tv.dratenix.loilonote.session.UserSessionCore
import tv.dratenix.napis.HttpClient
import tv.dratenix.napis.ServerInformation
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.promiseSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

class DrateNixNoteApplication
    : MultiDexApplication()
{

    //----------------------------------------------------------------------------------------------
    // 内部クラス
    //----------------------------------------------------------------------------------------------

    private class UserSessionFullySignOut(
            val userSession: UserSession?,
            val userSessionCore: UserSessionCore?
    ) {

        /**
         * A session is preferred over the bare core when both exist; with neither, there is
         * nothing to sign out and it succeeds with Unit.
         */
        fun promiseFullySignOut(): Promise<Unit> {
            if( userSession != null ) {
                return UserSession.promiseFullySignOut(userSession)
            }
            else if( userSessionCore != null ) {
                return UserSessionCore.promiseFullySignOut(userSessionCore)
            }
            else {
                // 何もせず成功とする
                return promiseSuccess(Unit)
            }
        }

    }//class


    //----------------------------------------------------------------------------------------------
    // コンパニオンオブジェクト
    //----------------------------------------------------------------------------------------------

    companion object
    {
        private val SIGN_IN_STATE_TAG = createTag(DrateNixNoteApplication, "sign_in_state")
        private val USER_SESSION_TAG = createTag(DrateNixNoteApplication, "user_session")

        const val LOW_TABLET_SMALLEST_SCREEN_WIDTH_DP = 600
        const val HIGH_TABLET_SMALLEST_SCREEN_WIDTH_DP = 768
    }//companion object


    //----------------------------------------------------------------------------------------------
    // メンバ変数
    //----------------------------------------------------------------------------------------------

    private var _preferences: ApplicationPreferences? = null
    private var _httpClient: HttpClient? = null

    private var networkConnectivityMonitor: NetworkConnectivityMonitor? = null

    // ThreadEnforcer.ANY lets events be posted from any thread, which is why the subscribers below
    // hop to the UI thread themselves.
    private val bus: Bus = Bus(ThreadEnforcer.ANY)

    private val applicationStatusMonitor = ApplicationStatusMonitor()
    private val networkStatusManager = NetworkConnectionStatusManager(bus)
    private val backEndStatusManager = BackEndStatusManager(bus)
    private val noteUploadEventHolder = NoteUploadEventHolder()

    var signInState: SignInState = SignInState.UNKNOWN
        private set

    // These are held in AtomicReferences so that reads from non-UI threads see the latest value;
    // writes stay private to this class.
    private val _userSessionCore: AtomicReference<UserSessionCore?> = AtomicReference()
    var userSessionCore: UserSessionCore?
        get() = _userSessionCore.get()
        private set(value) {
            _userSessionCore.set(value)
        }

    private val _userSession: AtomicReference<UserSession?> = AtomicReference()
    var userSession: UserSession?
        get() = _userSession.get()
        private set(value) {
            _userSession.set(value)
        }

    //----------------------------------------------------------------------------------------------
    // アクセサ
    //----------------------------------------------------------------------------------------------

    val preferences: ApplicationPreferences
        get() = _preferences ?: throw IllegalAccessException()

    val httpClient: HttpClient
        get() = _httpClient ?: throw IllegalAccessException()

    //----------------------------------------------------------------------------------------------
    // SignIn状態 再構築用
    //----------------------------------------------------------------------------------------------

    fun saveInstanceSignInState(outState: Bundle?) {
        if( outState == null ) {
            return
        }

        // サインイン状態を保存し、個人サインイン時のみセッション状態も保存する
        outState.putInt(SIGN_IN_STATE_TAG, signInState.ordinal)

        // Only a personal sign-in saves session state; a generic sign-in is rebuilt from the core
        // alone on restore.
        if( signInState == SignInState.PERSONAL_SIGNED_IN ) {
            userSession?.saveInstanceState()?.let { parcelable ->
                outState.putParcelable(USER_SESSION_TAG, parcelable)
            }
        }
    }

    fun restoreInstanceSignInState(savedInstanceState: Bundle?) {
        if( savedInstanceState == null ) {
            return
        }

        LoiLog.i("restoring...")

        // The saved ordinal indexes SignInState.values(), so reordering that enum changes what a
        // saved Bundle restores to; a missing key falls back to UNKNOWN.
        savedInstanceState.getInt(SIGN_IN_STATE_TAG, SignInState.UNKNOWN.ordinal).let { ordinal ->
            signInState = SignInState.values()[ordinal]

            if( signInState == SignInState.GENERIC_SIGNED_IN ) {
                if( userSessionCore == null ) {
                    userSessionCore = UserSessionCore.restore(
                        this,
                        this.bus,
                        this.preferences,
                        this.applicationStatusMonitor,
                        this.networkStatusManager,
                        this.httpClient
                    )
                }
            }
            else if( signInState == SignInState.PERSONAL_SIGNED_IN ) {
                // コアが無い場合は古いセッションを破棄してコアから作り直す
                if( userSessionCore == null ) {
                    // When there is no core, any leftover session was built on a core that is
                    // gone, so it is shut down and dropped before a new core is restored and the
                    // session is rebuilt from the Bundle.
                    this.userSession?.shutDown()
                    this.userSession = null
                    userSessionCore = UserSessionCore.restore(
                        this,
                        this.bus,
                        this.preferences,
                        this.applicationStatusMonitor,
                        this.networkStatusManager,
                        this.httpClient
                    )
                }

                if( this.userSession == null )
                {
                    val parcelable = savedInstanceState.getParcelable<Parcelable>(USER_SESSION_TAG)
                    // userSessionCore is non-null here because the block above restores it
                    // whenever it was null.
                    userSession = UserSession.restoreInstanceState(parcelable, userSessionCore !!)
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // SignIn
    //----------------------------------------------------------------------------------------------

    fun restoreCredential(): Credential? =
            preferences.restoreCredential()

    fun promiseRestoreSignIn(): Promise<SignedInUser?> {
        var promise = UserSessionCore.promiseRestore(
                this,
                bus,
                preferences,
                applicationStatusMonitor,
                networkStatusManager,
                httpClient
        ).then {
            // Session fields and signInState are only written on the UI thread, here and in the
            // other sign-in paths.
            callOnUi {
                val restoreResult = it.asResult()

                val cancelToken = restoreResult.cancelToken
                // A cancel or failure from the restore is rethrown so the caller's promise ends
                // the same way and the current sign-in state is left untouched.
                if( cancelToken.isCanceled ) {
                    throw CancellationException()
                }

                val exception = restoreResult.exception
                if( exception != null ) {
                    throw exception
                }

                val result: UserSessionCore? = restoreResult.value

                // A null core means there was nothing to restore, which is reported as signed out
                // rather than as an error.
                if (result == null) {
                    userSessionCore = null
                    signInState = SignInState.SIGNED_OUT
                    return@callOnUi null
                }
                else if( result.signedInUser.isPersonalized() ) {
                    userSessionCore = result
                    // The restored personal user gets a new UserSession over the same core, and
                    // any leftover screen sharing session is closed before it is published.
                    val userSession_ = UserSession(result)
                    userSession_.ensureCloseScreenSharingSession()
                    userSession = userSession_
                    signInState = SignInState.PERSONAL_SIGNED_IN
                    return@callOnUi result.signedInUser
                }
                else if( result.signedInUser.isGenericUser() ) {
                    userSessionCore = result
                    signInState = SignInState.GENERIC_SIGNED_IN
                    return@callOnUi result.signedInUser
                }
                else {
                    // ここに来るのはおかしい
                    userSessionCore = null
                    // A user that is neither personalized nor generic is treated as signed out.
                    signInState = SignInState.SIGNED_OUT
                    return@callOnUi null
                }
            }
        }
        return promise
    }

    fun promiseSignIn(credential: Credential): Promise<Unit> {
        var promise = UserSessionCore.promiseSignIn(
                this,
                bus,
                preferences,
                applicationStatusMonitor,
                networkStatusManager,
                httpClient,
                credential
        ).succeeded { param ->
            // 状態更新
            callOnUi {
                userSessionCore = param.value

                // A generic user keeps only the core; any other user also gets a UserSession, and
                // PERSONAL_SIGNED_IN is set last, after the session is published.
                if( param.value.signedInUser.isGenericUser() ) {
                    signInState = SignInState.GENERIC_SIGNED_IN
                }
                else {
                    val userSession_ = UserSession.Create(param.value)
                    userSession_.ensureCloseScreenSharingSession()
                    userSession = userSession_
                    signInState = SignInState.PERSONAL_SIGNED_IN
                }
            }
        }
        return promise
    }

    fun promiseImpersonate(userId: Long): Promise<Unit>
    {
        // Impersonating needs a core that is signed in; without one this fails with
        // SignedOutException and nothing is started.
        val currentUserSessionCore = userSessionCore ?: return promiseFail(SignedOutException())

        var promise = currentUserSessionCore.promiseImpersonate(userId).succeeded { param ->
            callOnUi {
                // The new session wraps the same core, which now stands for the impersonated user,
                // and replaces any session already set without shutting it down.
                val userSession_ = UserSession(currentUserSessionCore)
                userSession_.ensureCloseScreenSharingSession()
                userSession = userSession_
                signInState = SignInState.PERSONAL_SIGNED_IN
            }
        }
        return promise
    }

    fun promiseSignOut(): Promise<Unit> {
        // The session is detached and the state is changed on the UI thread first, so readers
        // never see a session that is in the middle of signing out; the detached session is then
        // signed out afterwards.
        var promise = promiseWhen<UserSession?> {
            callOnUi {
                val userSession_ = userSession
                userSession = null

                // Signing out of a session whose user is generic drops back to the generic state,
                // which keeps the core signed in; every other case, including no session, ends up
                // SIGNED_OUT.
                if( userSession_?.signedInUser?.isGenericUser() == true ) {
                    signInState = SignInState.GENERIC_SIGNED_IN
                }
                else {
                    signInState = SignInState.SIGNED_OUT
                }

                // 外したセッションを後続のサインアウト処理に渡す
                userSession_
            }
        }.succeeded { param ->
            param.value?.let { userSession_ ->
                UserSession.promiseSignOut(userSession_).get(param)
            } ?: deferSuccess(Unit)
        }
        return promise
    }

    fun promiseFullySignOut(): Promise<Unit> {
        // Runs with then rather than succeeded, so the core is still cleared and fully signed out
        // even when the session sign-out failed or was canceled.
        var promise = promiseSignOut().then<UserSessionFullySignOut> {
            callOnUi {
                val userSession_ = userSession
                userSession = null

                val userSessionCore_ = userSessionCore
                userSessionCore = null

                signInState = SignInState.SIGNED_OUT

                UserSessionFullySignOut(userSession_, userSessionCore_)
            }
        }.succeeded { param ->
            param.value.promiseFullySignOut().get(param)
        }

        return promise
    }

    //----------------------------------------------------------------------------------------------
    // onCreate, onTerminate
    //----------------------------------------------------------------------------------------------

    override fun onCreate() {
        LoiLog.i("Enter.")

        super.onCreate()
        LoiLog.d("Done super.")

        FabricExtension.installIfNeeded(this)

        Database.initialize(this)

        val defaultUrl = ServerInformation.create(this, getString(R.string.default_server_url))

        _preferences = ApplicationPreferences(this, defaultUrl)

        // Falls back to an empty id when preferences are not set, so HttpClient always receives a
        // value.
        val deviceId = _preferences?.deviceId ?: ""
        HttpClient.setDeviceId(deviceId)

        val httpclientClientName = "LuoLuoBiJi"
        val httpclientDebugMode = false
        val httpclientUserAgent = "2.6.1"
        val httpclientTimeOutSecs = 60
        val device = Build.MODEL
        val os = Build.VERSION.RELEASE

        val httpClientArgs = HttpClient.Args(
            httpclientClientName,
            httpclientDebugMode,
            httpclientUserAgent,
            httpclientTimeOutSecs,
            device,
            os
        )
        // The client is created after preferences and the device id are set, so every request
        // carries that id.
        _httpClient = HttpClient(httpClientArgs)

        registerActivityLifecycleCallbacks(applicationStatusMonitor)

        val networkConnectivityMonitor = NetworkConnectivityMonitorCompat.start(this)
        this.networkConnectivityMonitor = networkConnectivityMonitor

        // 起動時にネットワーク状態をチェックしてUIに通知する
        networkStatusManager.checkStatus(this)

        // Registered last, so the producers below only run once the monitors and managers they
        // read from are in place.
        busRegister(this)

        LoiLog.i("Leave.")
    }//onCreate()

    override fun onTerminate() {
        LoiLog.i("Enter.")
        // Unregisters before the monitors are stopped, so no producer runs against a stopped
        // monitor.
        busUnregister(this)

        networkConnectivityMonitor?.stop()
        networkConnectivityMonitor = null

        unregisterActivityLifecycleCallbacks(applicationStatusMonitor)

        super.onTerminate()
        LoiLog.i("Done super and leave.")
    }

    //----------------------------------------------------------------------------------------------
    // Events
    //----------------------------------------------------------------------------------------------

    @Produce
    fun produceApplicationStatusEvent(): ApplicationStatusEvent =
            ApplicationStatusEvent(applicationStatusMonitor)

    // ネットワークステータス
    // Offline/Online
    @Produce
    fun produceNetworkConnectEvent(): NetworkConnectEvent =
            NetworkConnectEvent(networkStatusManager)

    @Subscribe
    fun onNetworkStatusChanged(event: NetworkConnectEvent) {
        // Events may arrive on any thread, so the update to the back end status is moved onto the
        // UI thread.
        runOnUi {
            backEndStatusManager.updateOnlineStatus(
                event.status.isOnline()
            )
        }
    }

    // 通知ステータス
    @Produce
    fun produceNotificationStatusEvent(): NotificationStatusEvent =
            userSession?.let {
                NotificationStatusEvent(it.notificationStatus)
            } ?: NotificationStatusEvent(NotificationStatus.NO_SESSION)

    @Subscribe
    fun onNotificationStatusChanged(event: NotificationStatusEvent) {
        runOnUi {
            backEndStatusManager.updateNotificationStatus(event.status)
        }
    }

    // バックエンドステータス
    @Produce
    fun produceBackEndStatusEvent(): BackEndStatusEvent =
            BackEndStatusEvent(
                    backEndStatusManager.currentStatus,
                    backEndStatusManager
            )

    // コースインフォメーションイベント
    @Produce
    fun produceCourseInfoEvent(): CourseInfoEvent =
            userSession?.courseChannel?.takeIf{ it.courseInfo != null }?.let {
                CourseInfoEvent(it.courseId, CourseInfoEvent.Action.LOAD)
            } ?: CourseInfoEvent(0, CourseInfoEvent.Action.NONE)

    // 課題提出通知メッセージイベント
    @Produce
    fun produceSubmissionMessageEvent(): SubmissionMessageEvent =
            userSession?.courseChannel?.takeIf{ it.submissionInfo != null }?.let {
                SubmissionMessageEvent(it.courseId, SubmissionMessageEvent.Action.UPDATE)
            } ?: SubmissionMessageEvent(0, SubmissionMessageEvent.Action.NONE)

    // With no session, the note is reported as Closed.
    @Produce
    fun produceNoteStateEvent(): NoteStateEvent =
            userSession?.let { NoteStateEvent(it.noteState) }
                    ?: NoteStateEvent(NoteState.Closed)

    @Subscribe
    fun onNoteUploadEvent(event: NoteUploadEvent) {
        // Keeps the latest upload status and progress so that produceNoteUploadEvent can replay
        // them to subscribers that register later.
        noteUploadEventHolder.holdEvent(event)
    }

    @Produce
    fun produceNoteUploadEvent(): NoteUploadEvent =
            NoteUploadEvent(noteUploadEventHolder.currentStatus, noteUploadEventHolder.currentProgress)

    fun checkNetworkConnectionStatus() {
        runOnUi {
            networkStatusManager.checkStatus(this)
        }
    }

    //----------------------------------------------------------------------------------------------
    // Otto
    //----------------------------------------------------------------------------------------------

    fun busPost(event: Any) =
        bus.post(event)

    fun busRegister(obj: Any) =
        bus.register(obj)

    fun busUnregister(obj: Any) =
        bus.unregister(obj)

}//class DrateNixNoteApplication
