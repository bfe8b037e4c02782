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

/**
 * Throws ClassCastException if the application object is not a DrateNixNoteApplication.
 */
val Context.drateNixApp: DrateNixNoteApplication get() = applicationContext as DrateNixNoteApplication

val View.drateNixApp: DrateNixNoteApplication get() = context.drateNixApp
/**
 * Null while the fragment is not attached to a context.
 */
val Fragment.drateNixApp: DrateNixNoteApplication? get() = context?.drateNixApp

val Fragment.backStackManager: BackStackManager? get() = activity as? BackStackManager

val Fragment.drateNixActivity: DrateNixNoteActivity? get() = activity as? DrateNixNoteActivity

val FragmentActivity.hasNoFragments get() = supportFragmentManager.fragments.size <= 0

val Fragment.hasNoChildFragments get() = childFragmentManager.fragments.size <= 0

/**
 * The parent fragment takes precedence over the activity. Null when neither implements TListener.
 */
private inline fun <reified TListener> Fragment.resolveListener(): TListener? {
    return (parentFragment as? TListener) ?: (activity as? TListener)
}

/**
 * Returns true when the action threw, false when it finished normally. A CancellationException
 * counts as handled but is neither logged nor posted. Any other Exception is logged and posted as
 * an ExceptionEvent. Errors that are not Exception subclasses propagate.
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
 * Same contract as the activity version, posting through the view's context.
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
 * Dots in the class name become colons, then the name is appended directly. For example, a.b.C
 * with "x" gives "a:b:Cx".
 */
fun Any.createTag(name: String): String {
    return javaClass.name.replace('.', ':') + name
}

/**
 * Fallback order: the exception's own non-blank message, then the localized format with the simple
 * class name, then a fixed English form. Anonymous classes have a blank simple name, so they skip
 * to the generic text.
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
 * Maps an exception to a user-facing message. Each branch falls back to the default message when
 * there is no context or no resource string.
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
        // A leading dot is dropped and the rest uppercased, so ".mp4" becomes "MP4". A null
        // extension becomes an empty string.
        val fileExtension = e.fileExtension?.trimStart('.')?.toUpperCase() ?: ""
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
 * Produces a short label for load failures. Branch order matters: SocketTimeoutException must be
 * checked before SocketException, which it extends.
 */
fun loadErrorToShortMessage(context: Context?, e: Throwable): String {
    if (e is OutOfMemoryException) {
        if (context != null) {
            val notEnoughMemory = context.getString(R.string.short_out_of_memory_error)
            if (notEnoughMemory != null) {
                return notEnoughMemory
            }
        }
        // This branch falls back to the long default message, unlike every other branch.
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
            // The HTTP status code is inserted into the format string.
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

        // Specific SocketException subclasses are tested first. Any other socket error gets the
        // generic socket message.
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
    // Exceptions not listed above get the class-name based short message.
    return getDefaultLoadErrorShortMessage(context, e)
}

fun Fragment.startSettingsActivity() {
    val intent = Intent(context, SettingsActivity::class.java)
    // SINGLE_TOP reuses the settings activity when it is already on top, instead of stacking
    // another copy.
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
    startActivity(intent)
}

fun Fragment.goToSupportSite() {
    val address = getString(R.string.support_site_url)
    // Both browser links come from string resources. startActivity throws if no app can handle the
    // view intent.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
    startActivity(intent)
}

fun Fragment.goToSignUpWebPage() {
    val address = getString(R.string.sign_up_url)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
    startActivity(intent)
}
