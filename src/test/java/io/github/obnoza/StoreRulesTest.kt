/*
 * Checks ConfigStore's rules for saving, reusing and enabling a profile, and the text format of
 * AndroidSecretCodec, against the app's settings preferences. corruptKey overwrites the stored key
 * with a value shaped like a sealed key that cannot be decrypted, which turns a saved profile into
 * a locked one.
 */
package io.github.obnoza

import android.content.Context
import android.util.Base64
import io.github.obnoza.core.ProtocolException
import java.security.GeneralSecurityException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AndroidKeyStoreProvider

/** ConfigStore's profile rules and AndroidSecretCodec's format. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val store = Host.store()

    private fun corruptKey() = Host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putString("encrypted_api_key", "v1:" + "A".repeat(16) + ":" + "B".repeat(24)).commit()

    @Test
    fun aStoredKeyIsReusedOnlyOnTheSameHttpsOrigin() {
        // With the last argument true, the stored key is kept and the passed key ignored, but only
        // while the origin stays the same. Host case and the default port 443 don't count as a
        // change; port 8443 or another host do. An http URL fails URL validation with
        // ProtocolException first.
        store.save(true, "https://API.example/v1", "sk-1", "m")
        store.saveProfile(true, "https://api.example:443/v2", "ignored", "m2", true)
        assertEquals(listOf("sk-1", "https://api.example:443/v2", "m2"), store.read().let { listOf(it.apiKey, it.baseUrl, it.model) })
        assertThrows(IllegalArgumentException::class.java) { store.saveProfile(true, "https://api.example:8443/v1", "", "m", true) }
        assertThrows(IllegalArgumentException::class.java) { store.saveProfile(true, "https://other.example/v1", "", "m", true) }
        assertThrows(ProtocolException::class.java) { store.saveProfile(true, "http://api.example/v1", "", "m", true) }
        // With the last argument false, the passed key replaces the stored one, so the origin may
        // change. The first argument false saves the profile disabled.
        store.saveProfile(false, "https://other.example/v1", "sk-2", "m", false)
        assertEquals("sk-2", store.read().apiKey)
        assertFalse(store.read().enabled)
        // importIfEmpty does nothing once a profile exists.
        assertFalse(store.importIfEmpty("https://x.example", "k", "m"))
    }

    @Test
    fun enablingNeedsASavedProfileWithAReadableKey() {
        // Enabling with no saved profile throws IllegalStateException. Importing into an empty
        // store saves an enabled profile.
        assertThrows(IllegalStateException::class.java) { store.setEnabled(true) }
        assertTrue(store.importIfEmpty("https://api.example/v1", "sk-1", "m"))
        assertTrue(store.read().enabled)
        corruptKey()
        val locked = store.read()
        // An undecryptable key reads as a locked profile. It is not enabled and not readable, yet
        // a key and the saved enabled flag still count as present, and the key reads as an empty
        // string.
        assertEquals(listOf(false, false, true, true, ""), listOf(locked.enabled, locked.keyReadable, locked.hasApiKey, locked.savedEnabled, locked.apiKey))
        // Actions that need the key throw. Saving disabled while keeping the key still works, and
        // so does disabling.
        assertThrows(GeneralSecurityException::class.java) { store.setEnabled(true) }
        assertThrows(GeneralSecurityException::class.java) { store.saveProfile(true, "https://api.example/v2", "", "m", true) }
        store.saveProfile(false, "https://api.example/v2", "", "m", true)
        assertEquals("https://api.example/v2", store.read().baseUrl)
        store.setEnabled(false)
        assertFalse(store.read().savedEnabled)
    }

    @Test
    fun secretCodecFormatChecks() {
        AndroidKeyStoreProvider.install()
        // A random alias keeps each run's key apart.
        val codec = AndroidSecretCodec("test." + UUID.randomUUID())
        fun b64(size: Int) = Base64.encodeToString(ByteArray(size), Base64.NO_WRAP)
        val wellFormed = "v1:${b64(12)}:${b64(16)}"
        // Before any encrypt call, a well-formed value fails with the message Encryption key
        // unavailable.
        assertEquals("Encryption key unavailable", assertThrows(GeneralSecurityException::class.java) { codec.decrypt(wellFormed) }.message)
        val sealed = codec.encrypt("sk-secret")
        assertTrue(sealed.startsWith("v1:") && sealed.split(":").size == 3)
        assertEquals("sk-secret", codec.decrypt(sealed))
        // Two encryptions of the same text differ. Empty text maps to empty in both directions.
        assertNotEquals(sealed, codec.encrypt("sk-secret"))
        assertEquals("", codec.encrypt(""))
        assertEquals("", codec.decrypt(""))
        // The expected shape is v1, then 12 decoded bytes, then at least 16 decoded bytes. Each of
        // these fails: a wrong version, an empty or missing part, 11 or 17 bytes in the first
        // part, 15 in the second, a well-formed value not sealed by this key, and a damaged tail.
        for (bad in listOf("v2:${b64(12)}:${b64(16)}", "v1:${b64(12)}:", "v1:${b64(11)}:${b64(16)}", "v1:${b64(17)}:${b64(16)}",
                "v1:${b64(12)}:${b64(15)}", "v1:${b64(12)}", wellFormed, sealed.dropLast(4) + "AAA=")) {
            assertThrows(bad, GeneralSecurityException::class.java) { codec.decrypt(bad) }
        }
    }
}
