/*
 * Stores app settings, device identity, sign-in state and screen sharing state in the default
 * SharedPreferences, and exposes them as typed properties and save, restore and clear methods. The
 * sign-in token and password are encrypted by the nested Encryptor before they are written and
 * decrypted when read, while the school and sign-in ids are stored as plain text. Methods that
 * write several keys collect them on one editor and call apply once at the end, so a failure
 * partway through writes nothing from that call. Several reads fall back to defaults or null
 * instead of throwing, and they log the cause.
 */
package tv.dratenix.loilonote.preferences

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.preference.PreferenceManager
import android.util.Base64
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain
import com.facebook.crypto.Crypto
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.facebook.crypto.util.SystemNativeCryptoLibrary
import java.io.IOException
import java.util.UUID
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.loilonote.model.SignedInUserFactory
import tv.dratenix.napis.ServerInformation
import tv.dratenix.support.LoiLog

class ApplicationPreferences(
        private val context: Context,
        private val defaultServerInformation: ServerInformation
) {
    /**
     * Keys are namespaced by a prefix. The public ones can be referenced from outside this class,
     * and the private ones only through the methods below.
     */
    companion object {

        const val APP_VERSION = "meta/app_version"
        const val CLIENT_ID = "meta/client_id"
        const val SHOW_LICENSES = "meta/show_licenses"

        private const val SCREEN_SHARING_SERVER_ID = "screen_sharing/server_id"
        private const val SCREEN_SHARING_USER_ID = "screen_sharing/user_id"
        private const val SCREEN_SHARING_COURSE_ID = "screen_sharing/course_id"
        private const val SCREEN_SHARING_ID = "screen_sharing/id"

        const val SERVER_URL = "settings/server_url"
        const val APP_NOTIFICATION_ACCERALATOR_ENABLE = "settings/app_notification_acceralator_enable"
        const val CACHE_SIZE_LIMIT = "settings/cache_size_limit"

        private const val LAST_SCHOOL_ID = "sign_in/school_id"
        private const val LAST_SIGN_IN_ID = "sign_in/sign_in_id"
        private const val LAST_SIGN_IN_TOKEN = "sign_in/sign_in_token"
        private const val USER_SECRET = "sign_in/user_secret"

        const val QUICK_SEND_BACK_ENABLE = "settings/quick_send_back_enable"
        private const val SEND_BACK_WAY_SELECTED = "send_back_way_selected"
    }

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * The Encryptor is created together with the preferences object. Its constructor throws
     * IllegalStateException when crypto is unavailable, so constructing ApplicationPreferences
     * fails as well.
     */
    private val encryptor = Encryptor(context, "mHA6OOClI1O9rRqHkjGAA7kZKF11dnr5")

    /**
     * Example: a stored client id "abc" yields "ANDROID-abc". Reading this property may create the
     * client id on first use.
     */
    val deviceId: String
        get() = "ANDROID-${clientId}"
    /**
     * The id is generated once and persisted, so later reads return the same value. apply writes
     * to disk asynchronously, but the in-memory preferences already hold the new value for the
     * next read.
     */
    val clientId: String
        get() = prefs.getString(CLIENT_ID, null)
                ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString(CLIENT_ID, it).apply()
                }

    /**
     * Falls back to the injected default both when no URL is stored and when creating
     * ServerInformation from the stored string throws.
     */
    val serverInformation: ServerInformation
        get() = prefs.getString(SERVER_URL, null)?.let { urlString ->
            try {
                ServerInformation.create(context, urlString)
            } catch (ex: Exception) {
                LoiLog.e("server url error.", ex)
                defaultServerInformation
            }
        } ?: defaultServerInformation

    val isAppNotificationAcceralatorEnabled: Boolean
        get() = prefs.getBoolean(APP_NOTIFICATION_ACCERALATOR_ENABLE, true)

    /**
     * The setting is stored as a string holding an index into CacheSizeLimit.values(). Example:
     * "3" gives LESS_THAN_002GB and "0" gives UNLIMITED. A missing value reads as "-1", and any
     * negative value gives DEFAULT. "11" or above is past the eleven constants and also gives
     * DEFAULT.
     */
    val cacheSizeLimit: CacheSizeLimit
        get() {
            val value = prefs.getString(CACHE_SIZE_LIMIT, "-1")?.toInt() ?: -1
            if (value < 0) return CacheSizeLimit.DEFAULT

            return CacheSizeLimit.values().let {
                if (value >= it.size) {
                    CacheSizeLimit.DEFAULT
                } else {
                    it[value]
                }
            }
        }

    /**
     * Returns null when nothing is stored, or when neither the current nor the legacy scheme can
     * decrypt the stored value.
     */
    private fun restoreUserPassword(): String? {
        return prefs.getString(USER_SECRET, null)?.let {
            encryptor.decrypt(it)
        }
    }

    /**
     * Only stages the encrypted value on the caller's editor. Every failure is logged and rethrown
     * as an IOException with a localized message, so callers handle a single exception type.
     */
    private fun saveUserPassword(password: String, edit: SharedPreferences.Editor) {
        try {
            edit.putString(USER_SECRET, encryptor.encrypt(password))
        } catch (ex: IOException) {
            LoiLog.w(context.getString(R.string.failed_to_store_user_secret), ex)
            throw IOException(context.getString(R.string.failed_to_store_user_secret), ex)
        } catch (ex: KeyChainException) {
            LoiLog.w(context.getString(R.string.failed_to_store_user_secret), ex)
            throw IOException(context.getString(R.string.failed_to_store_user_secret), ex)
        } catch (ex: CryptoInitializationException) {
            LoiLog.w(context.getString(R.string.failed_to_store_user_secret), ex)
            throw IOException(context.getString(R.string.failed_to_store_user_secret), ex)
        } catch (ex: Exception) {
            LoiLog.w(context.getString(R.string.failed_to_store_user_secret), ex)
            throw IOException(context.getString(R.string.failed_to_store_user_secret), ex)
        }
    }

    private fun clearUserPassword(edit: SharedPreferences.Editor) {
        edit.remove(USER_SECRET)
    }

    private fun restoreToken(): String? {
        return prefs.getString(LAST_SIGN_IN_TOKEN, null)?.let {
            encryptor.decrypt(it)
        }
    }

    /**
     * Follows the same pattern as saveUserPassword, using the token's own message.
     */
    private fun saveToken(token: String, edit: SharedPreferences.Editor) {
        try {
            edit.putString(LAST_SIGN_IN_TOKEN, encryptor.encrypt(token))
        } catch (ex: IOException) {
            LoiLog.w(context.getString(R.string.failed_to_store_token), ex)
            throw IOException(context.getString(R.string.failed_to_store_token), ex)
        } catch (ex: KeyChainException) {
            LoiLog.w(context.getString(R.string.failed_to_store_token), ex)
            throw IOException(context.getString(R.string.failed_to_store_token), ex)
        } catch (ex: CryptoInitializationException) {
            LoiLog.w(context.getString(R.string.failed_to_store_token), ex)
            throw IOException(context.getString(R.string.failed_to_store_token), ex)
        } catch (ex: Exception) {
            LoiLog.w(context.getString(R.string.failed_to_store_token), ex)
            throw IOException(context.getString(R.string.failed_to_store_token), ex)
        }
    }

    private fun clearToken(edit: SharedPreferences.Editor) {
        edit.remove(LAST_SIGN_IN_TOKEN)
    }

    private fun clearSignInId(edit: SharedPreferences.Editor) {
        edit.remove(LAST_SIGN_IN_ID)
    }

    /**
     * Both the credential and the token must be present. If either is absent, null is returned
     * before the token JSON is parsed.
     */
    fun restoreSignedInUser(): SignedInUser? {
        val credential = restoreCredential()
                ?: return null
        val token = restoreToken()
                ?: return null
        return SignedInUserFactory.fromJsonString(context, token, credential)
    }

    /**
     * The school id is kept, and only the sign-in id, password and token are removed. A later
     * restoreCredential therefore still returns a Credential carrying the school id, with a null
     * sign-in id and password.
     */
    fun clearSignedInUser() {
        val edit = prefs.edit()
        clearSignInId(edit)
        clearUserPassword(edit)
        clearToken(edit)
        edit.apply()
    }

    fun saveSignedInUser(signedInUser: SignedInUser) {
        val credential = signedInUser.credential
        // This check runs before any editing, so a missing password throws
        // IllegalArgumentException and leaves storage untouched.
        if (credential.password == null) {
            throw IllegalArgumentException(context.getString(R.string.missing_password))
        }
        val token = signedInUser.toJsonString()

        // All four values go to one editor. If saveToken or saveUserPassword throws, apply is
        // never reached and none of the values are written.
        val edit = prefs.edit()

        edit.putString(LAST_SCHOOL_ID, credential.schoolId)
        edit.putString(LAST_SIGN_IN_ID, credential.signInId)
        saveToken(token, edit)
        saveUserPassword(credential.password, edit)

        edit.apply()
    }

    /**
     * A stored school id marks a saved credential, though the sign-in id and password inside it
     * may still be null. Any exception thrown while reading is logged and yields null.
     */
    fun restoreCredential(): Credential? {
        return try {
            val schoolId = prefs.getString(LAST_SCHOOL_ID, null)
            if (schoolId != null) {
                val signInId = prefs.getString(LAST_SIGN_IN_ID, null)
                val password = restoreUserPassword()
                Credential(schoolId, signInId, password)
            } else null
        } catch (ex: Exception) {
            LoiLog.w("Failed to restore credential.", ex)
            null
        }
    }

    fun clearScreenSharingId() {
        prefs.edit()
                .remove(SCREEN_SHARING_SERVER_ID)
                .remove(SCREEN_SHARING_USER_ID)
                .remove(SCREEN_SHARING_COURSE_ID)
                .remove(SCREEN_SHARING_ID).apply()
    }

    /**
     * Only one entry is kept, so saving again overwrites the previous server, user, course and id
     * together.
     */
    fun saveScreenSharingId(serverId: Long, userId: Long, courseId: Long, screenSharingId: String) {
        prefs.edit()
                .putLong(SCREEN_SHARING_SERVER_ID, serverId)
                .putLong(SCREEN_SHARING_USER_ID, userId)
                .putLong(SCREEN_SHARING_COURSE_ID, courseId)
                .putString(SCREEN_SHARING_ID, screenSharingId).apply()
    }

    /**
     * Missing numeric keys read as 0. The id is returned only when all three stored values equal
     * the arguments, and any mismatch gives null.
     */
    fun restoreScreenSharingId(serverId: Long, userId: Long, courseId: Long): String? {
        return try {
            if (prefs.getLong(SCREEN_SHARING_SERVER_ID, 0) != serverId) return null
            if (prefs.getLong(SCREEN_SHARING_USER_ID, 0) != userId) return null
            if (prefs.getLong(SCREEN_SHARING_COURSE_ID, 0) != courseId) return null
            prefs.getString(SCREEN_SHARING_ID, null)
        } catch (ex: Exception) {
            LoiLog.w("Failed to restore screen sharing id.", ex)
            null
        }
    }

    /**
     * Matches only on server and user. A stored course id of 0, which is also what a missing key
     * reads as, means there is no entry.
     */
    fun getLastScreenSharingEntry(serverId: Long, userId: Long): ScreenSharingEntry? {
        return try {
            if (prefs.getLong(SCREEN_SHARING_SERVER_ID, 0) != serverId) return null
            if (prefs.getLong(SCREEN_SHARING_USER_ID, 0) != userId) return null
            val courseId = prefs.getLong(SCREEN_SHARING_COURSE_ID, 0)
            if (courseId == 0.toLong()) return null
            prefs.getString(SCREEN_SHARING_ID, null)?.let {
                ScreenSharingEntry(courseId, it)
            }
        } catch (ex: Exception) {
            LoiLog.w("Failed to restore screen sharing id.", ex)
            null
        }
    }

    fun saveSendBackWaySelectedFlag(selected: Boolean) {
        prefs.edit().putBoolean(SEND_BACK_WAY_SELECTED, selected).apply()
    }

    val isSendBackWaySelected: Boolean
        get() = prefs.getBoolean(SEND_BACK_WAY_SELECTED, false)

    fun enableQuickSendBack() {
        prefs.edit().putBoolean(QUICK_SEND_BACK_ENABLE, true).apply()
    }

    fun disableQuickSendBack() {
        prefs.edit().putBoolean(QUICK_SEND_BACK_ENABLE, false).apply()
    }

    val isQuickSendBackEnable: Boolean
        get() = prefs.getBoolean(QUICK_SEND_BACK_ENABLE, false)

    /**
     * Wraps the Conceal crypto library. Values are encrypted with a 256-bit key held by a
     * SharedPreferences-backed key chain, bound to an Entity built from name, and returned as
     * Base64 text without line breaks.
     */
    private class Encryptor(private val context: Context, private val name: String) {
        private val crypto: Crypto
        private val entry = Entity.create(name)

        init {
            crypto = AndroidConceal.get().createDefaultCrypto(SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256))
            if (!crypto.isAvailable) {
                throw IllegalStateException("Can not use crypto.")
            }
        }

        // In Kotlin, toByteArray encodes UTF-8 and String(it) in decrypt decodes UTF-8, so the two
        // directions match.
        fun encrypt(value: String): String {
            val data = value.toByteArray()
            val cryptBytes = crypto.encrypt(data, entry)
            return Base64.encodeToString(cryptBytes, Base64.NO_WRAP)
        }

        fun decrypt(value: String): String? {
            val bytes = Base64.decode(value, Base64.NO_WRAP)
                    ?: return null

            // If the current scheme fails, the same bytes are tried with the legacy scheme before
            // giving up.
            return try {
                crypto.decrypt(bytes, entry)?.let {
                    String(it)
                }
            } catch (ex: Exception) {
                LoiLog.w("Failed to decrypt.", ex)
                return legacyDecrypt(bytes)
            }
        }

        // Rebuilds the older setup: the key chain's default key size, the system native library,
        // and an entity from Entity.utf16(name) instead of Entity.create(name). Any failure,
        // including unavailable crypto, is logged and returns null.
        private fun legacyDecrypt(cryptBytes: ByteArray): String? {
            return try {
                val crypto = Crypto(SharedPrefsBackedKeyChain(context), SystemNativeCryptoLibrary())
                if (!crypto.isAvailable) {
                    throw IllegalStateException("Can not use legacy crypto.")
                }
                crypto.decrypt(cryptBytes, Entity.utf16(name))?.let {
                    String(it)
                }
            } catch (ex: Exception) {
                LoiLog.w("Failed to legacy decrypt.", ex)
                null
            }
        }
    }
}
