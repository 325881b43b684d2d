package com.alvetec.rdcframework.model

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class SettingsCipherTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Registering again is harmless, because register removes any "AndroidKeyStore" provider
        // before adding its own.
        AndroidKeyStoreStub.register()
        DepositModel.instance().context = context
    }

    @Test
    fun settingsAreStoredEncryptedAndReadAgainAfterRestart() {
        val cipher = SettingsCipher(context)
        cipher.putSetting("serverUrl", "https://rdc.example.test/deposit")
        cipher.putSetting("userName", "alice")
        assertEquals("alice", cipher.getSetting("userName"))

        val stored = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).getString("userName", null)!!
        // The stored preference must not contain the plain value.
        assertFalse(stored.contains("alice"))

        val restarted = SettingsCipher(context)
        assertEquals("https://rdc.example.test/deposit", restarted.getSetting("serverUrl"))
        assertEquals("alice", restarted.getSetting("userName"))
    }

    @Test
    fun encryptGivesIvAndCiphertextThatDecryptReadsBack() {
        val cipher = SettingsCipher(context)
        val text = cipher.encrypt("abc")!!
        // The layout is 24 characters, then ']' at index 24, then 24 more: 24 + 1 + 24 = 49.
        assertEquals(49, text.length)
        assertEquals(']', text[24])
        // Encrypting the same text twice gives different results, so equal settings never store
        // equal text.
        assertNotEquals(text, cipher.encrypt("abc"))
        assertEquals("abc", cipher.decrypt(text))
    }

    @Test
    fun malformedAlteredOrMissingValuesGiveNull() {
        val cipher = SettingsCipher(context)
        val text = cipher.encrypt("abc")!!
        // Both a missing separator and a cut-short text give null.
        assertNull(cipher.decrypt(text.replace("]", "")))
        assertNull(cipher.decrypt(text.dropLast(4)))
        // A key that was never stored also gives null.
        assertNull(cipher.getSetting("neverStored"))
    }
}
