/*
 * Ties the app's screens to one process-wide application object. Extension helpers reach that
 * object from a context, view or fragment, run UI actions so that thrown exceptions become bus
 * events, and map throwables to localized messages with fallbacks. The application class owns an
 * Otto bus, status monitors and the signed-in pair of a session core plus an optional personal
 * session. It moves between SignInState values through promise chains whose state changes run
 * inside callOnUi blocks. onCreate must build preferences and the HTTP client before anything
 * reads them, since their accessors throw until then, and it registers the application on the bus
 * last.
 */
package tv.dratenix.loilonote

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View

import java.io.FileNotFoundException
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
import java.util.concurrent.CancellationException

import tv.dratenix.loilonote.core.BackStackManager
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.preferences.SettingsActivity
import tv.dratenix.media.UnsupportedMediaFormatException
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.NetworkOfflineException
import tv.dratenix.utils.OutOfMemoryException
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.multidex.MultiDexApplication
import com.squareup.otto.Bus
import com.squareup.otto.Produce
import com.squareup.otto.Subscribe
import com.squareup.otto.ThreadEnforcer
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

/**
 * Throws ClassCastException if the application object is not a DrateNixNoteApplication.
 */
val Context.drateNixApp: DrateNixNoteApplication get() = applicationContext as DrateNixNoteApplication

/**
 * Goes through the view's context, so it depends on the same cast of the application context as
 * the Context version.
 */
val View.drateNixApp: DrateNixNoteApplication get() = context.drateNixApp
/**
 * Null whenever the fragment is not attached, because context is then null and the chain stops
 * before the cast.
 */
val Fragment.drateNixApp: DrateNixNoteApplication? get() = context?.drateNixApp

/**
 * Safe cast: null when the fragment has no activity or its activity does not implement
 * BackStackManager.
 */
val Fragment.backStackManager: BackStackManager? get() = activity as? BackStackManager

/**
 * Safe cast, so a detached fragment or a host of another activity type gives null rather than
 * throwing.
 */
val Fragment.drateNixActivity: DrateNixNoteActivity? get() = activity as? DrateNixNoteActivity

/**
 * The list size is never negative, so this is a plain emptiness test on the activity's support
 * fragment manager.
 */
val FragmentActivity.hasNoFragments get() = supportFragmentManager.fragments.size <= 0

val Fragment.hasNoChildFragments get() = childFragmentManager.fragments.size <= 0

// The files also call the properties above in the form of their JVM getters, as functions on the
// receiver or with the receiver as argument; these forms give the same values.
@JvmName("drateNixAppOf") fun Context.getDrateNixApp() = drateNixApp
@JvmName("drateNixAppOf") fun View.getDrateNixApp() = drateNixApp
@JvmName("drateNixAppOf") fun Fragment.getDrateNixApp() = drateNixApp
@JvmName("drateNixAppWith") fun getDrateNixApp(context: Context) = context.drateNixApp
@JvmName("drateNixAppWith") fun getDrateNixApp(view: View) = view.drateNixApp
@JvmName("drateNixAppWith") fun getDrateNixApp(fragment: Fragment) = fragment.drateNixApp
@JvmName("backStackManagerOf") fun Fragment.getBackStackManager() = backStackManager
@JvmName("backStackManagerWith") fun getBackStackManager(fragment: Fragment) = fragment.backStackManager
@JvmName("drateNixActivityOf") fun Fragment.getDrateNixActivity() = drateNixActivity
@JvmName("drateNixActivityWith") fun getDrateNixActivity(fragment: Fragment) = fragment.drateNixActivity
fun Fragment.hasNoChildFragments() = hasNoChildFragments
@JvmName("hasNoChildFragmentsWith") fun hasNoChildFragments(fragment: Fragment) = fragment.hasNoChildFragments

/**
 * Looks for TListener on the parent fragment first and only then on the activity, so a nested
 * fragment's parent wins over the host activity. Reified is what lets the as? check test the real
 * type at run time, and the result is null when neither matches.
 */
private inline fun <reified TListener> Fragment.resolveListener(): TListener? {
    return (parentFragment as? TListener) ?: (activity as? TListener)
}

/**
 * Returns false when action runs to completion and true when it throws, so callers can tell
 * whether to go on. Only Exception subclasses are caught, and Errors propagate. A
 * CancellationException counts as handled but is neither logged nor posted. Its catch must stay
 * before the general one because it is itself an Exception.
 */
fun FragmentActivity.handleException(action: () -> Unit): Boolean {
    try {
        action()
        return false
    } catch (e: CancellationException) {
        return true
    } catch (e: Exception) {
        LoiLog.d("Exception occurred.", e)
        // The event is posted only when an application context exists, because resolving drateNixApp
        // casts the application context.
        if (applicationContext != null) {
            drateNixApp.busPost(ExceptionEvent(e))
        }
        return true
    }
}

/**
 * Same contract as the activity version. The context check matters because a detached fragment has
 * no context and drateNixApp would be null.
 */
fun Fragment.handleException(action: () -> Unit): Boolean {
    try {
        action()
        return false
    } catch (e: CancellationException) {
        return true
    } catch (e: Exception) {
        LoiLog.d("Exception occurred.", e)
        if (context != null) {
            drateNixApp?.busPost(ExceptionEvent(e))
        }
        return true
    }
}

/**
 * Receiver-as-argument forms for callers that pass the owner explicitly. Each one delegates to the
 * matching extension, so all three keep the same true/false contract.
 */
@JvmName("handleExceptionWith") fun handleException(activity: FragmentActivity, action: () -> Unit) = activity.handleException(action)
@JvmName("handleExceptionWith") fun handleException(fragment: Fragment, action: () -> Unit) = fragment.handleException(action)
@JvmName("handleExceptionWith") fun handleException(view: View, action: () -> Unit) = view.handleException(action)

/**
 * Same contract as the activity version, with the event routed through the view's context to the
 * application.
 */
fun View.handleException(action: () -> Unit): Boolean {
    try {
        action()
        return false
    } catch (e: CancellationException) {
        return true
    } catch (e: Exception) {
        LoiLog.d("Exception occurred.", e)
        if (context != null) {
            drateNixApp.busPost(ExceptionEvent(e))
        }
        return true
    }
}

/**
 * Builds a key from the receiver's runtime class name with dots turned into colons, then appends
 * name with no separator. The companion object below passes itself, so its class name ends in
 * $Companion: for sign_in_state the result is
 * tv:dratenix:loilonote:DrateNixNoteApplication$Companionsign_in_state.
 */
fun Any.createTag(name: String): String {
    return javaClass.name.replace('.', ':') + name
}

@JvmName("createTagWith") fun createTag(owner: Any, name: String) = owner.createTag(name)

/**
 * Uses the first usable text in this order: the exception's own message, then a localized format
 * filled with the class simple name, then a literal with that name when there is no context, then
 * the generic localized error, and last the literal Error. For an IOException with a null message
 * and no context this gives Error(IOException). Anonymous classes have a blank simple name, so
 * they skip straight to the generic text.
 */
private fun getDefaultErrorMessage(context: Context?, e: Throwable): String {
    if (!e.message.isNullOrBlank()) {
        return e.message!!
    }

    if (!e.javaClass.simpleName.isNullOrBlank()) {
        if (context != null) {
            val errorFormat = context.getString(R.string.error_format, e.javaClass.simpleName)
            if (!errorFormat.isNullOrBlank()) {
                return errorFormat
            }
        }
        return "Error(${e.javaClass.simpleName})"
    }

    if (context != null) {
        val error = context.getString(R.string.error)
        if (!error.isNullOrBlank()) {
            return error
        }
    }

    return "Error"
}

/**
 * Maps a few exception families to specific localized texts and sends everything else to
 * getDefaultErrorMessage. Without a context, every branch falls back to that default.
 */
fun errorToMessage(context: Context?, e: Throwable): String {
    if (e is OutOfMemoryException) {
        if (context != null) {
            val notEnoughMemory = context.getString(R.string.out_of_memory_error)
            if (notEnoughMemory != null) {
                return notEnoughMemory
            }
        }
        return getDefaultErrorMessage(context, e)
    } else if (e is UnsupportedMediaFormatException) {
        // Strips any leading dots and upper-cases the rest, so .mp4 becomes MP4. A null extension
        // gives an empty argument for the format.
        val fileExtension = e.fileExtension?.trimStart('.')?.uppercase() ?: ""
        if (e.isAudioOnly) {
            if (context != null) {
                val audioFormatError = context.getString(R.string.can_not_play_audio_format, fileExtension)
                if (audioFormatError != null) {
                    return audioFormatError
                }
            }
            return getDefaultErrorMessage(context, e)
        } else {
            if (context != null) {
                val videoFormatError = context.getString(R.string.can_not_play_video_format, fileExtension)
                if (videoFormatError != null) {
                    return videoFormatError
                }
            }
            return getDefaultErrorMessage(context, e)
        }
    } else if (e is NetworkOfflineException || e.cause is NetworkOfflineException) {
        if (context != null) {
            val networkMissing = context.getString(R.string.network_missing)
            if (networkMissing != null) {
                return networkMissing
            }
        }
        return getDefaultErrorMessage(context, e)
    } else if (e !is HttpResponseException && e.cause is HttpResponseException) {
        val hre: HttpResponseException = e.cause as HttpResponseException
        if (hre.message != null && hre.message!!.isNotBlank()) {
            if (e.message != null && e.message!!.isNotBlank()) {
                return e.message + "(" + hre.message + ")"
            } else {
                return hre.message!!
            }
        }
    }
    return getDefaultErrorMessage(context, e)
}

@JvmName("errorToMessageOf") fun Context?.errorToMessage(e: Throwable) = errorToMessage(this, e)

/**
 * Short-form fallback: first a localized load-error format around the class simple name, then a
 * two-line literal with that name, then the generic short load error, and last the literal LOAD
 * ERROR. Unlike the long form, the exception's own message is never used.
 */
private fun getDefaultLoadErrorShortMessage(context: Context?, e: Throwable): String {
    if (!e.javaClass.simpleName.isNullOrBlank()) {
        if (context != null) {
            val errorFormat = context.getString(R.string.short_load_error_format, e.javaClass.simpleName)
            if (!errorFormat.isNullOrBlank()) {
                return errorFormat
            }
        }
        return "LOAD ERROR\n(${e.javaClass.simpleName})"
    }

    if (context != null) {
        val shortLoadError = context.getString(R.string.short_load_error)
        if (!shortLoadError.isNullOrBlank()) {
            return shortLoadError
        }
    }
    return "LOAD ERROR"
}

/**
 * Chooses a short localized label for a load failure by exception type, checked in the order
 * written. Types with no branch get the short default, and every branch falls back when no context
 * is given.
 */
fun loadErrorToShortMessage(context: Context?, e: Throwable): String {
    if (e is OutOfMemoryException) {
        if (context != null) {
            val notEnoughMemory = context.getString(R.string.short_out_of_memory_error)
            if (notEnoughMemory != null) {
                return notEnoughMemory
            }
        }
        // This branch falls back to the long default, which prefers the exception's own message,
        // rather than to the short form.
        return getDefaultErrorMessage(context, e)
    } else if (e is NetworkOfflineException) {
        if (context != null) {
            val offlineError = context.getString(R.string.short_offline_error)
            if (offlineError != null) {
                return offlineError
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is HttpResponseException) {
        if (context != null) {
            // Passes the response's numeric code as the format argument of the short HTTP text.
            val httpError = context.getString(R.string.short_http_error_format, e.code)
            if (httpError != null) {
                return httpError
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is SocketTimeoutException) {
        if (context != null) {
            val socketTimeout = context.getString(R.string.short_network_error_socket_timeout)
            if (socketTimeout != null) {
                return socketTimeout
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is SocketException) {

        // BindException, ConnectException, NoRouteToHostException and PortUnreachableException all
        // extend SocketException, so they are told apart inside this branch. Any other socket
        // error gets the generic socket text.
        if (e is BindException) {

            if (context != null) {
                val portInUse = context.getString(R.string.short_network_error_bind)
                if (portInUse != null) {
                    return portInUse
                }
            }
            return getDefaultLoadErrorShortMessage(context, e)

        } else if (e is ConnectException) {

            if (context != null) {
                val serverDown = context.getString(R.string.short_network_error_connect)
                if (serverDown != null) {
                    return serverDown
                }

            }
            return getDefaultLoadErrorShortMessage(context, e)

        } else if (e is NoRouteToHostException) {

            if (context != null) {
                val serverDown = context.getString(R.string.short_network_error_no_route_to_host)
                if (serverDown != null) {
                    return serverDown
                }
            }
            return getDefaultLoadErrorShortMessage(context, e)

        } else if (e is PortUnreachableException) {

            if (context != null) {
                val serverDown = context.getString(R.string.short_network_error_port_unreachable)
                if (serverDown != null) {
                    return serverDown
                }
            }
            return getDefaultLoadErrorShortMessage(context, e)

        } else {

            if (context != null) {
                val connectError = context.getString(R.string.short_network_error_socket)
                if (connectError != null) {
                    return connectError
                }
            }
            return getDefaultLoadErrorShortMessage(context, e)

        }
    } else if (e is UnknownHostException) {
        if (context != null) {
            val dnsError = context.getString(R.string.short_network_error_unknown_host)
            if (dnsError != null) {
                return dnsError
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is UnknownServiceException) {
        if (context != null) {
            val dnsError = context.getString(R.string.short_network_error_unknown_service)
            if (dnsError != null) {
                return dnsError
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is HttpRetryException) {
        if (context != null) {
            val httpError = context.getString(R.string.short_network_error_http_retry)
            if (httpError != null) {
                return httpError
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is ProtocolException) {
        if (context != null) {
            val protocolError = context.getString(R.string.short_network_error_protocol)
            if (protocolError != null) {
                return protocolError
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is MalformedURLException) {
        if (context != null) {
            val urlError = context.getString(R.string.short_network_error_malformed_url)
            if (urlError != null) {
                return urlError
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is URISyntaxException) {
        if (context != null) {
            val urlError = context.getString(R.string.short_network_error_uri_syntax)
            if (urlError != null) {
                return urlError
            }
        }
        return getDefaultLoadErrorShortMessage(context, e)
    } else if (e is FileNotFoundException) {
        if (context != null) {
            val fileNotFound = context.getString(R.string.short_not_found_error)
            if (fileNotFound != null) {
                return fileNotFound
            }
        }

        return getDefaultLoadErrorShortMessage(context, e)
    }
    return getDefaultLoadErrorShortMessage(context, e)
}

@JvmName("loadErrorToShortMessageOf") fun Context?.loadErrorToShortMessage(e: Throwable) = loadErrorToShortMessage(this, e)

/**
 * Opens the settings screen. FLAG_ACTIVITY_SINGLE_TOP makes an instance already on top receive the
 * intent instead of stacking a new one. Assigning flags replaces any other flags on the intent.
 */
fun Fragment.startSettingsActivity() {
    val intent = Intent(context, SettingsActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
    startActivity(intent)
}

@JvmName("startSettingsActivityWith") fun startSettingsActivity(fragment: Fragment) = fragment.startSettingsActivity()

/**
 * Hands the support URL from resources to whatever app handles ACTION_VIEW. startActivity throws
 * ActivityNotFoundException when no app can handle it.
 */
fun Fragment.goToSupportSite() {
    val address = getString(R.string.support_site_url)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
    startActivity(intent)
}

@JvmName("goToSupportSiteWith") fun goToSupportSite(fragment: Fragment) = fragment.goToSupportSite()

/**
 * Same pattern as the support site, using the sign-up URL resource.
 */
fun Fragment.goToSignUpWebPage() {
    val address = getString(R.string.sign_up_url)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
    startActivity(intent)
}

@JvmName("goToSignUpWebPageWith") fun goToSignUpWebPage(fragment: Fragment) = fragment.goToSignUpWebPage()

/**
 * Process-wide owner of the bus, the status monitors, preferences, the HTTP client and the sign-in
 * state. Session references sit in AtomicReferences so reads from other threads see the latest
 * value, while every write goes through this class.
 */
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
         * Runs the personal session's full sign-out when a session was detached, and the core's
         * full sign-out otherwise. When a session exists, the core's own full sign-out is not
         * called from here. With neither present, it succeeds at once.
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
        // Bundle keys for saving and restoring sign-in state; the worked example at createTag
        // shows the exact string.
        private val SIGN_IN_STATE_TAG = createTag(DrateNixNoteApplication, "sign_in_state")
        private val USER_SESSION_TAG = createTag(DrateNixNoteApplication, "user_session")

        const val LOW_TABLET_SMALLEST_SCREEN_WIDTH_DP = 600
        const val HIGH_TABLET_SMALLEST_SCREEN_WIDTH_DP = 768
    }//companion object


    //----------------------------------------------------------------------------------------------
    // メンバ変数
    //----------------------------------------------------------------------------------------------

    private var _preferences: ApplicationPreferences? = null
    // Both stay null until onCreate, and the public accessors below throw IllegalAccessException
    // until then.
    private var _httpClient: HttpClient? = null

    // Set in onCreate, then stopped and cleared in onTerminate.
    private var networkConnectivityMonitor: NetworkConnectivityMonitor? = null

    // ThreadEnforcer.ANY lets events be posted from any thread, and Otto runs handlers on the
    // posting thread, which is why the handlers below wrap their work in runOnUi. It must stay
    // declared before the managers that take it, since property initializers run top to bottom and
    // a later declaration would hand them null.
    private val bus: Bus = Bus(ThreadEnforcer.ANY)

    // Registered for activity lifecycle callbacks in onCreate, passed to every session core built
    // here, and wrapped by the application status producer.
    private val applicationStatusMonitor = ApplicationStatusMonitor()
    private val networkStatusManager = NetworkConnectionStatusManager(bus)
    private val backEndStatusManager = BackEndStatusManager(bus)
    // Keeps the latest upload event so the producer can replay it to subscribers that register
    // later.
    private val noteUploadEventHolder = NoteUploadEventHolder()

    // Written only by this class, either through the sign-in promise chains or from a saved
    // ordinal on restore.
    var signInState: SignInState = SignInState.UNKNOWN
        private set

    // AtomicReference gives readers on any thread the latest written value; both this and the
    // session reference below are written only through their private setters.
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
        // Without a bundle nothing is saved, and restore likewise ignores a null bundle.
        if( outState == null ) {
            return
        }

        // サインイン状態を保存し、個人サインイン時のみセッション状態も保存する
        outState.putInt(SIGN_IN_STATE_TAG, signInState.ordinal)

        // Only the personal state has a session to save; generic state rebuilds just the core on
        // restore.
        if( signInState == SignInState.PERSONAL_SIGNED_IN ) {
            userSession?.saveInstanceState()?.let { parcelable ->
                outState.putParcelable(USER_SESSION_TAG, parcelable)
            }
        }
    }

    // Must run after onCreate, because rebuilding a core reads preferences and httpClient, whose
    // accessors throw before then.
    fun restoreInstanceSignInState(savedInstanceState: Bundle?) {
        if( savedInstanceState == null ) {
            return
        }

        LoiLog.i("restoring...")

        // A missing key reads as UNKNOWN, which matches neither branch, so nothing else changes.
        // The ordinal indexes SignInState.values(), so a saved value only makes sense while the
        // enum keeps its declaration order, and an index outside the array throws.
        savedInstanceState.getInt(SIGN_IN_STATE_TAG, SignInState.UNKNOWN.ordinal).let { ordinal ->
            signInState = SignInState.values()[ordinal]

            // An existing core is kept; only a missing one is rebuilt.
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
                    // A session cannot outlive its core, so it is shut down and dropped before the
                    // core is rebuilt. That in turn forces the session restore below.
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
                    // Rebuilds the session from the saved parcelable on the current core. The !!
                    // relies on the core having been set earlier or in the step above.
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

    // Rebuilds a saved sign-in and resolves with the signed-in user, or with null when there is
    // none. The then block inspects the full result and turns cancellation into a
    // CancellationException or rethrows a failure, so neither case changes the sign-in state. A
    // personalized user is checked before a generic one, so a user that is both becomes
    // PERSONAL_SIGNED_IN.
    fun promiseRestoreSignIn(): Promise<SignedInUser?> {
        var promise = UserSessionCore.promiseRestore(
                this,
                bus,
                preferences,
                applicationStatusMonitor,
                networkStatusManager,
                httpClient
        ).then {
            callOnUi {
                val restoreResult = it.asResult()

                val cancelToken = restoreResult.cancelToken
                if( cancelToken.isCanceled ) {
                    throw CancellationException()
                }

                val exception = restoreResult.exception
                if( exception != null ) {
                    throw exception
                }

                val result: UserSessionCore? = restoreResult.value

                // A null core means nothing was restored, so the user counts as signed out.
                if (result == null) {
                    userSessionCore = null
                    signInState = SignInState.SIGNED_OUT
                    return@callOnUi null
                }
                else if( result.signedInUser.isPersonalized ) {
                    userSessionCore = result
                    val userSession_ = UserSession(result)
                    // Called on each newly built session before it is published, here and in
                    // sign-in and impersonation.
                    userSession_.ensureCloseScreenSharingSession()
                    userSession = userSession_
                    signInState = SignInState.PERSONAL_SIGNED_IN
                    return@callOnUi result.signedInUser
                }
                else if( result.signedInUser.isGenericUser ) {
                    userSessionCore = result
                    signInState = SignInState.GENERIC_SIGNED_IN
                    return@callOnUi result.signedInUser
                }
                else {
                    // ここに来るのはおかしい
                    userSessionCore = null
                    signInState = SignInState.SIGNED_OUT
                    return@callOnUi null
                }
            }
        }
        return promise
    }

    // State changes only on success, so a failed sign-in leaves the previous state in place. A
    // generic user gets only the core, while any other user also gets a new personal session.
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

                if( param.value.signedInUser.isGenericUser ) {
                    signInState = SignInState.GENERIC_SIGNED_IN
                }
                else {
                    val userSession_ = UserSession(param.value)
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
        // With no core there is no signed-in user to impersonate from, so the promise fails at
        // once with SignedOutException.
        val currentUserSessionCore = userSessionCore ?: return promiseFail(SignedOutException())

        var promise = currentUserSessionCore.promiseImpersonate(userId).succeeded { param ->
            callOnUi {
                // Builds a fresh session on the same core; the core itself is not replaced.
                val userSession_ = UserSession(currentUserSessionCore)
                userSession_.ensureCloseScreenSharingSession()
                userSession = userSession_
                signInState = SignInState.PERSONAL_SIGNED_IN
            }
        }
        return promise
    }

    // Detaches the personal session first so nothing reads it while it shuts down, then signs it
    // out. The state drops to GENERIC_SIGNED_IN when the detached session's user is generic, and
    // to SIGNED_OUT otherwise, including when there was no session. The core is left in place.
    // With no session, the chain succeeds without a sign-out call.
    fun promiseSignOut(): Promise<Unit> {
        var promise = promiseWhen<UserSession?> {
            callOnUi {
                val userSession_ = userSession
                userSession = null

                if( userSession_?.signedInUser?.isGenericUser == true ) {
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

    // Runs the ordinary sign-out first, then clears both the session and the core and sets
    // SIGNED_OUT; the then block does not look at the sign-out result. The detached pair goes to
    // UserSessionFullySignOut, which runs the session's full sign-out when a session remained and
    // the core's otherwise.
    fun promiseFullySignOut(): Promise<Unit> {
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

        // Preferences take the default server built from resources just above, so that must exist
        // first.
        _preferences = ApplicationPreferences(this, defaultUrl)

        val deviceId = _preferences?.deviceId ?: ""
        // Set on the HttpClient class itself, before the client instance is built below.
        HttpClient.deviceId = deviceId

        val httpclientClientName = "LuoLuoBiJi"
        val httpclientDebugMode = false
        val httpclientUserAgent = "2.6.1"
        val httpclientTimeOutSecs = 60
        val device = Build.MODEL
        val os = Build.VERSION.RELEASE

        // Arguments are positional and must follow the order of HttpClient.Args: client name,
        // debug flag, user agent, timeout in seconds, device model and OS release.
        val httpClientArgs = HttpClient.Args(
            httpclientClientName,
            httpclientDebugMode,
            httpclientUserAgent,
            httpclientTimeOutSecs,
            device,
            os
        )
        _httpClient = HttpClient(httpClientArgs)

        // From here on, the application status monitor observes every activity's lifecycle.
        registerActivityLifecycleCallbacks(applicationStatusMonitor)

        // The monitor is kept in a field so onTerminate can stop it.
        val networkConnectivityMonitor = NetworkConnectivityMonitorCompat.start(this)
        this.networkConnectivityMonitor = networkConnectivityMonitor

        // 起動時にネットワーク状態をチェックしてUIに通知する
        networkStatusManager.checkStatus(this)

        // Registered last so the producers read fully built state. At registration, Otto hands
        // each producer's current value to the matching subscribers.
        busRegister(this)

        LoiLog.i("Leave.")
    }//onCreate()

    // Undoes onCreate's registrations in reverse order. Android calls onTerminate only in emulated
    // process environments, never on production devices, so this teardown is not a dependable
    // cleanup point.
    override fun onTerminate() {
        LoiLog.i("Enter.")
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

    // The bus accepts posts from any thread, so the online flag is forwarded inside runOnUi rather
    // than on the posting thread.
    @Subscribe
    fun onNetworkStatusChanged(event: NetworkConnectEvent) {
        runOnUi {
            backEndStatusManager.updateOnlineStatus(
                event.status.isOnline
            )
        }
    }

    // 通知ステータス
    @Produce
    fun produceNotificationStatusEvent(): NotificationStatusEvent =
            userSession?.let {
                // Without a session, the producer reports NO_SESSION so subscribers still get a
                // definite value.
                NotificationStatusEvent(it.getNotificationStatus())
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
                // LOAD with the channel's course id, only when course info is present; otherwise a
                // placeholder with id 0 and action NONE.
                CourseInfoEvent(it.courseId, CourseInfoEvent.Action.LOAD)
            } ?: CourseInfoEvent(0, CourseInfoEvent.Action.NONE)

    // 課題提出通知メッセージイベント
    @Produce
    fun produceSubmissionMessageEvent(): SubmissionMessageEvent =
            userSession?.courseChannel?.takeIf{ it.submissionInfo != null }?.let {
                // Same rule for submission info: UPDATE for the course, otherwise id 0 with NONE.
                SubmissionMessageEvent(it.courseId, SubmissionMessageEvent.Action.UPDATE)
            } ?: SubmissionMessageEvent(0, SubmissionMessageEvent.Action.NONE)

    // A missing session reads as a closed note.
    @Produce
    fun produceNoteStateEvent(): NoteStateEvent =
            userSession?.let { NoteStateEvent(it.noteState) }
                    ?: NoteStateEvent(NoteState.Closed)

    @Subscribe
    fun onNoteUploadEvent(event: NoteUploadEvent) {
        // Records each posted upload event so produceNoteUploadEvent can replay its status and
        // progress to later subscribers.
        noteUploadEventHolder.holdEvent(event)
    }

    @Produce
    fun produceNoteUploadEvent(): NoteUploadEvent =
            NoteUploadEvent(noteUploadEventHolder.currentStatus, noteUploadEventHolder.currentProgress)

    // Re-runs the startup network check on demand, inside runOnUi.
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

    // Otto throws IllegalArgumentException when asked to unregister an object that is not
    // registered, so calls must pair with busRegister.
    fun busUnregister(obj: Any) =
        bus.unregister(obj)

}//class DrateNixNoteApplication
