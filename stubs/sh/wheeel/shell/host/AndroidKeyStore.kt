// Stand-in for the phone's keystore (the JCA provider "AndroidKeyStore"), which the JVM lacks: an
// in-memory KeyStore, an AES KeyGenerator and an RSA KeyPairGenerator driven by
// KeyGenParameterSpec, the RSA key's self-signed certificate taking the spec's subject, serial
// and dates. Keys are plain software keys, so the JVM's own providers use them.
package sh.wheeel.shell.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStore : Provider(NAME, "1", "in-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", Aes::class.java.name)
        put("KeyPairGenerator.RSA", Rsa::class.java.name)
    }

    /** A key and, for a key pair, its certificate. */
    private class Entry(val key: Key, val certificate: Certificate?)

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * Keys come back as plain software keys whose bytes can be read, unlike the Android
         * keystore, whose key material stays inside it.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * Gives null, where the Android keystore reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Importing a key throws here, while the Android keystore accepts imported keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Aes : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        /**
         * The spec's purposes are ignored here, while the Android keystore limits a key to the
         * purposes it was made for.
         */
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { entries[spec.keystoreAlias] = Entry(it, null) }
        }
    }

    class Rsa : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val pair = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign").run {
                initialize(if (spec.keySize > 0) spec.keySize else 2048)
                generateKeyPair()
            }
            val holder = JcaX509v3CertificateBuilder(
                spec.certificateSubject, spec.certificateSerialNumber,
                spec.certificateNotBefore, spec.certificateNotAfter,
                spec.certificateSubject, pair.public,
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            entries[spec.keystoreAlias] = Entry(pair.private, JcaX509CertificateConverter().getCertificate(holder))
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val entries = java.util.concurrent.ConcurrentHashMap<String, Entry>()

        /** Puts this provider in place of any earlier one (an earlier test's class loader may have left one). */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStore::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStore())
        }
    }
}
