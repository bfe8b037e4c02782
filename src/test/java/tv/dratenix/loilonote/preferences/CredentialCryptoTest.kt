package tv.dratenix.loilonote.preferences

import android.app.Application
import android.content.Context
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.facebook.crypto.cipher.NativeGCMCipherException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Conceal's calls as ApplicationPreferences' Encryptor makes them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // conceal alone, without the app's start
class CredentialCryptoTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun encryptsAndRefusesTamperedData() {
        // A 256-bit key, kept by the keychain in shared preferences.
        val crypto = AndroidConceal.get().createDefaultCrypto(SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256))
        assertTrue(crypto.isAvailable)
        // Decrypting needs the same entity as encrypting.
        val entity = Entity.create("credentials")

        val encrypted = crypto.encrypt("teacher-pass".toByteArray(), entity)
        assertEquals("teacher-pass", String(crypto.decrypt(encrypted, entity)))

        // a byte of the ciphertext itself (after the 2 header bytes and the 12-byte IV): the tag check fails
        encrypted[encrypted.size / 2] = (encrypted[encrypted.size / 2] + 1).toByte()
        // runCatching lets the assertion check the kind of failure, rather than any throw failing
        // the test.
        assertTrue(runCatching { crypto.decrypt(encrypted, entity) }.exceptionOrNull() is NativeGCMCipherException)
    }
}
