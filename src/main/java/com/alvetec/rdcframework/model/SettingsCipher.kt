/*
 * Stores settings encrypted in the "RDCSettings" SharedPreferences. The constructor ensures an RSA
 * key pair exists in the Android Keystore under a fixed alias and loads it. ensureSecretKey then
 * recovers an AES-256 key stored RSA-wrapped in those same preferences, or generates a new key and
 * stores it. encrypt and decrypt use AES-CBC with a random IV, serialised as the Base64 IV, then
 * "]", then the Base64 ciphertext. putSetting and getSetting apply them to preference values using
 * the context held by DepositModel. The constructor, encrypt and decrypt all lock on the class
 * object.
 */
package com.alvetec.rdcframework.model

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class SettingsCipher(context: Context) {
    /**
     * Stays null if loading the keystore entry throws. The constructor catches that and only
     * prints the stack trace.
     */
    var keyPair: KeyPair? = null
    /**
     * AES key for encrypt and decrypt. While it is null, both return null.
     */
    var secretKey: SecretKey? = null

    init {
        try {
            // Locking on the class object serialises key setup and encryption across every
            // instance.
            synchronized(SettingsCipher::class.java) {
                val keystore = KeyStore.getInstance("AndroidKeyStore")
                // AndroidKeyStore must be loaded with a null parameter before aliases can be
                // queried.
                keystore.load(null)

                if (!keystore.containsAlias("com.alvetec.deposit.security.keyPair")) {
                    createKeyPair(context)
                }

                val entry = keystore.getEntry("com.alvetec.deposit.security.keyPair", null) as KeyStore.PrivateKeyEntry
                keyPair = KeyPair(entry.certificate.publicKey, entry.privateKey)
                ensureSecretKey(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * First tries to unwrap the stored key. If none is stored or unwrapping yields null, a new key
     * is generated and overwrites the stored one, after which values encrypted under an earlier
     * key no longer decrypt.
     */
    fun ensureSecretKey(context: Context) {
        try {
            // RSA with PKCS1 padding matches the block mode and padding the key pair was generated
            // to allow.
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            val sp = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE)

            val base64 = sp.getString(KEY_WRAPPED, null)
            if (base64 != null) {
                val wrappedKey = Base64.decode(base64, Base64.NO_WRAP)
                secretKey = unwrapKey(cipher, wrappedKey)
            }

            if (secretKey == null) {
                val keyGenerator = KeyGenerator.getInstance("AES")
                keyGenerator.init(256)
                secretKey = keyGenerator.generateKey()
                val wrappedKey = wrapKey(cipher)

                val s = Base64.encodeToString(wrappedKey, Base64.NO_WRAP)
                val editor = sp.edit()
                editor.putString(KEY_WRAPPED, s)
                editor.apply()
            }
        } catch (e: Exception) {
            // Any failure becomes a RuntimeException, which the constructor's catch still absorbs.
            throw RuntimeException(e)
        }
    }

    /**
     * Generates the pair directly into the keystore under the alias. Nothing is returned; the
     * constructor reads it back with getEntry.
     */
    fun createKeyPair(context: Context) {
        try {
            val start = GregorianCalendar()
            val end = GregorianCalendar()
            end.add(Calendar.YEAR, 100)

            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")

            val builder = KeyGenParameterSpec.Builder(
                "com.alvetec.deposit.security.keyPair", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)

            keyPairGenerator.initialize(builder.build())
            keyPairGenerator.generateKeyPair()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps secretKey with the public key. Returns null on any exception.
     */
    fun wrapKey(cipher: Cipher): ByteArray? {
        try {
            cipher.init(Cipher.WRAP_MODE, keyPair!!.public)
            return cipher.wrap(secretKey)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns null when no key pair is loaded or unwrapping fails, which makes ensureSecretKey
     * generate a fresh key.
     */
    fun unwrapKey(cipher: Cipher, `in`: ByteArray): SecretKey? {
        var key: SecretKey? = null

        try {
            if (keyPair != null) {
                cipher.init(Cipher.UNWRAP_MODE, keyPair!!.private)
                key = cipher.unwrap(`in`, "AES", Cipher.SECRET_KEY) as SecretKey
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return key
    }

    fun encrypt(text: String?): String? {
        var text = text
        synchronized(SettingsCipher::class.java) {
            if (secretKey != null && text != null) {
                try {
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

                    // A new IV for each call means equal plaintexts give different outputs. Its
                    // length is the cipher block size, 16 bytes for AES.
                    val iv = randomBytes(cipher.blockSize)
                    val ivSpec = IvParameterSpec(iv)
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
                    val encrypted = cipher.doFinal(text.toByteArray())
                    // "]" is outside the Base64 alphabet, so decrypt can split on it
                    // unambiguously.
                    text = String.format(
                        "%s%s%s",
                        Base64.encodeToString(iv, Base64.NO_WRAP),
                        "]",
                        Base64.encodeToString(encrypted, Base64.NO_WRAP))
                } catch (e: Exception) {
                    e.printStackTrace()
                    text = null
                }

            } else {
                // Encryption failed.
                text = null
            }
        }

        return text
    }

    fun randomBytes(length: Int): ByteArray {
        val random = SecureRandom()
        val result = ByteArray(length)
        random.nextBytes(result)
        return result
    }

    /**
     * Returns null for null input, a missing key, a malformed string, or a failed decryption. Any
     * thrown error is printed and swallowed.
     */
    fun decrypt(text: String?): String? {
        synchronized(SettingsCipher::class.java) {
            if (secretKey != null && text != null) {
                try {
                    // Text without "]" yields one part, so the IllegalArgumentException below is
                    // caught and null is returned.
                    val parts = text.split("]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (parts.size == 2) {
                        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
                        val content = Base64.decode(parts[1], Base64.NO_WRAP)

                        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                        val ivSpec = IvParameterSpec(iv)
                        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

                        return String(cipher.doFinal(content))
                    } else {
                        throw IllegalArgumentException("Invalid encrypted text format")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Decryption failed.
            return null
        }
    }

    /**
     * A missing preference yields null from getString and therefore null from decrypt.
     * DepositModel's context must already be set.
     */
    fun getSetting(key: String): String? {
        val context = DepositModel.instance().context!!
        val sp = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE)
        return decrypt(sp.getString(key, null))
    }

    /**
     * If encrypt returns null, putString with null removes the key instead of storing a value.
     */
    fun putSetting(key: String, value: String) {
        val context = DepositModel.instance().context!!
        val sp = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putString(key, encrypt(value))
        edit.apply()
    }

    companion object {
        /**
         * Preference name for the RSA-wrapped AES key, kept in the same file as the encrypted
         * settings.
         */
        private val KEY_WRAPPED = "settings.security.wrappedKey"
    }
}
