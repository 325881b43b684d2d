/*
 * Stand-in for the device's Android Keystore, which Robolectric does not have. It is not the real
 * keystore: key pairs are real RSA pairs made by the JDK, kept in memory by alias for the life of
 * the process. The host registers it, as Android registers its own provider on a device.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections

object AndroidKeyStoreStub {
    private val pairs = Collections.synchronizedMap(HashMap<String, KeyPair>())

    private fun unsupported(): Nothing = throw UnsupportedOperationException()

    fun register() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(StubProvider())
    }

    class StubProvider : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyPairGenerator.RSA", Generator::class.java.name)
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            unsupported()
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias is read from the spec. The real Android Keystore also applies the
            // spec's key size, purposes and paddings.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            // Always 2048 bits, whatever the spec asks for.
            generator.initialize(2048)
            // These are ordinary JDK keys, so the private key can be exported. On a device,
            // Android Keystore private keys give no encoded form.
            val pair = generator.generateKeyPair()
            pairs[alias!!] = pair
            return pair
        }
    }

    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = unsupported()
        override fun verify(key: PublicKey?, sigProvider: String?) = unsupported()
        override fun toString() = "PublicKeyCertificate($key)"
    }

    class Store : KeyStoreSpi() {
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val pair = pairs[alias] ?: return null
            // The chain holds only a minimal certificate that cannot be verified. The real
            // keystore returns a self-signed X.509 certificate.
            return KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
        }

        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)

        // The members below are abstract in KeyStoreSpi; SettingsCipher calls none of them.
        override fun engineGetKey(alias: String?, password: CharArray?) = unsupported()
        override fun engineGetCertificate(alias: String?) = unsupported()
        override fun engineGetCertificateChain(alias: String?) = unsupported()
        override fun engineGetCreationDate(alias: String?) = unsupported()
        override fun engineIsKeyEntry(alias: String?) = unsupported()
        override fun engineIsCertificateEntry(alias: String?) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate?) = unsupported()
        override fun engineAliases() = unsupported()
        override fun engineSize() = unsupported()
        override fun engineDeleteEntry(alias: String?) = unsupported()
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            unsupported()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
        }
    }
}
