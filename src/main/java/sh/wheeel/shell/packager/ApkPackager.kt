package sh.wheeel.shell.packager

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.security.auth.x500.X500Principal
import sh.wheeel.shell.R

/**
 * Packages an app spec into a standalone, installable android APK.
 *
 * The running app's own APK is the template: [ApkZip] repacks it with the spec
 * at `assets/wheeel/app.json`, a manifest rewritten by package id, app name and
 * permissions, and an optional icon, then signs and verifies the result.
 *
 * Builds are signed with a per-project AndroidKeyStore RSA key, valid 30 years.
 * Where the keystore key cannot be created or cannot sign, a software key,
 * stored encrypted under a keystore AES key, is used instead and kept for later
 * builds of the same project.
 */
object ApkPackager {
    private const val TAG = "WheeelPackager"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val WRAP_ALIAS = "wheeel.wrap"
    private const val KEY_ALIAS_PREFIX = "wheeel.project."
    const val SIGNER_SOFTWARE = "software"

    /** The asset path of the spec embedded in this app. */
    const val SPEC_ASSET = "wheeel/app.json"
    private val PACKAGE_ID = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
    /**
     * The 30L keeps the product in Long. 30 × 365 days is 946,080,000,000 ms, with leap days
     * ignored.
     */
    private const val VALIDITY_MS = 30L * 365 * 24 * 3600 * 1000 // 30 years
    private const val DAY_MS = 24L * 3600 * 1000
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes of UTF-8.
     */
    private const val MAX_SPEC_BYTES = 8 * 1024 * 1024
    private const val MIN_SDK = 24 // the minimum SDK handed to the signer and the verifier

    /**
     * String resources that hold this app's own secrets: their values must
     * not appear anywhere in a built APK.
     */
    private val PRIVATE_STRING_RESOURCES = listOf(
        "chimeera_app_key",
    )

    /** A packaging step, with how long it took. */
    class Step(val name: String, val ms: Long)

    /** A packaged app. */
    class Result(
        val apkPath: String,
        val packageId: String,
        val label: String,
        val bytes: Long,
        val sha256: String,
        val specSha256: String,
        /** The signing key's kind: [SIGNER_KEYSTORE] or [SIGNER_SOFTWARE]. */
        val signer: String,
        /** SHA-256 of the signing certificate's DER. */
        val signerCertSha256: String,
        /** Why a software key was used, null on the normal keystore path. */
        val signerNote: String?,
        val ms: Long,
        val steps: List<Step>,
    )

    /** A packaging failure, tagged with the step that raised it. */
    class BuildException(val step: String, message: String, cause: Throwable? = null) : Exception(message, cause)

    /** The spec embedded in this app's assets, or null when there is none. */
    fun embeddedSpec(context: Context): String? = try {
        // The whole asset is read into memory as UTF-8; only a missing asset yields null.
        context.assets.open(SPEC_ASSET).use { String(it.readBytes(), Charsets.UTF_8) }
    } catch (e: FileNotFoundException) {
        null
    }

    /**
     * Runs check, manifest, repack, key, sign and verify, then moves the result to
     * builds/<packageId>.apk, replacing any earlier one. Any Exception comes out as a
     * BuildException tagged with the step in progress, and the temporary files are removed on
     * every failure path.
     */
    fun build(
        context: Context,
        specJson: String,
        packageId: String,
        label: String,
        icon: String? = null,
    ): Result {
        val buildStart = SystemClock.elapsedRealtime()
        val steps = ArrayList<Step>()
        var stepName = "check"
        var stepStart = buildStart
        // This closes the step in progress, records its duration and starts the next. stepName
        // always names the running step, so the catch blocks can report where a build failed.
        // "done" itself is never recorded.
        fun step(next: String) {
            val now = SystemClock.elapsedRealtime()
            steps.add(Step(stepName, now - stepStart))
            stepName = next
            stepStart = now
        }

        val builds = File(context.filesDir, "builds")
        val unsigned = File(builds, "$packageId.unsigned.tmp")
        val signed = File(builds, "$packageId.signed.tmp")
        val finalApk = File(builds, "$packageId.apk")
        try {
            // At least two dot-separated segments are required, each starting with a letter, and
            // at most 200 characters.
            if (!PACKAGE_ID.matches(packageId) || packageId.length > 200) {
                throw IllegalArgumentException("\"$packageId\" is not a valid package id (expected something like app.example.calculator)")
            }
            if (packageId == context.packageName) {
                throw IllegalArgumentException("the package id must differ from this app's own ($packageId)")
            }
            val appName = label.trim()
            if (appName.isEmpty()) {
                throw IllegalArgumentException("the app name is empty")
            }
            val specBytes = specJson.toByteArray(Charsets.UTF_8)
            if (specBytes.isEmpty()) {
                throw IllegalArgumentException("the spec is empty")
            }
            if (specBytes.size > MAX_SPEC_BYTES) {
                throw IllegalArgumentException("the spec is too large (${specBytes.size} bytes)")
            }
            // This hash is compared later against the spec read back out of the signed APK.
            val specSha256 = ApkZip.sha256Hex(specBytes)
            // A spec that the embedded spec refuses is not packaged.
            SpecInfo.refusal(embeddedSpec(context), specJson)?.let { throw SecurityException(it) }

            val app = context.applicationInfo
            // sourceDir is only the base APK of a split install, so it would be an incomplete
            // template.
            if (!app.splitSourceDirs.isNullOrEmpty()) {
                throw IOException("this app is installed as split APKs; packaging needs a single-APK install")
            }
            val template = File(app.sourceDir)
            if (!template.canRead()) {
                throw IOException("cannot read the template APK at ${template.path}")
            }
            ApkZip.requireJsBundle(template)

            // A debuggable or test-only template is not packaged.
            if (app.flags and (ApplicationInfo.FLAG_DEBUGGABLE or ApplicationInfo.FLAG_TEST_ONLY) != 0) {
                throw IOException(
                    "this build of wheeel is a debuggable or test-only build; " +
                    "install the debugbundle build of wheeel to package apps",
                )
            }
            // This app's own secrets: kept out of the repack and refused at
            // the output check below.
            val liveSecrets = privateStrings(context)

            if (!builds.isDirectory && !builds.mkdirs()) {
                throw IOException("cannot create ${builds.path}")
            }
            // Leftovers from an earlier failed build of the same id are cleared before reuse.
            unsigned.delete()
            signed.delete()
            // Fail fast on full storage instead of dying mid-repack: the working
            // file and the signed copy are both about one template apk in size.
            val needed = 2 * template.length() + 4 * 1024 * 1024
            // A reported usable space of 0 is not treated as full; only a known, nonzero shortfall
            // fails. With a 40 MB template, 84 MB is needed.
            if (builds.usableSpace in 1 until needed) {
                throw IOException(
                    "not enough free storage: ${needed shr 20} MB needed, ${builds.usableSpace shr 20} MB free",
                )
            }

            step("manifest")
            val permissions = SpecInfo.permissions(specJson)
            val templatePackage = context.packageName
            val manifest = ApkZip.rewrittenManifest(
                template, templatePackage, packageId, appName, permissions,
            )

            step("repack")
            // The icon entries, when an icon was given, go into the repack.
            val iconEntries: List<ApkZip.NewEntry> =
                if (icon.isNullOrBlank()) emptyList() else IconArt.entries(context, icon)
            ApkZip.repackWithSpec(template, unsigned, manifest, specBytes, liveSecrets, iconEntries)

            step("key")
            // A stored software key is reused, so later builds keep its certificate.
            var signerNote: String? = null
            // A stored software key is looked up before the keystore. Once a project has fallen
            // back, every later build signs with that same certificate, because Android only
            // installs an update signed by the same certificate.
            var key = loadSoftwareKey(context, packageId) ?: run {
                try {
                    keystoreKey(packageId, appName)
                } catch (e: Exception) {
                    // Without a usable keystore, fall back to a software key.
                    Log.w(TAG, "keystore key unavailable, using a software key", e)
                    signerNote = "keystore key unavailable: ${describe(e)}"
                    softwareKey(context, packageId, appName)
                }
            }
            // A key that is software from the start means it was retained, so no note has been set
            // yet on this path.
            if (key.kind == SIGNER_SOFTWARE && signerNote == null) {
                signerNote = "an earlier build of this project fell back to a software key; it is kept so updates still install"
            }
            step("sign")
            try {
                ApkZip.sign(unsigned, signed, key.key, key.certificate, MIN_SDK)
            } catch (e: Exception) {
                // A keystore key that fails to sign is replaced by a software
                // key; a software key failing stays fatal.
                if (key.kind != SIGNER_KEYSTORE) throw e
                Log.w(TAG, "signing with the keystore key failed, retrying with a software key", e)
                signerNote = "signing with the keystore key failed: ${describe(e)}"
                // The partial output of the failed signing attempt is removed before the retry
                // writes the same file.
                signed.delete()
                key = softwareKey(context, packageId, appName)
                ApkZip.sign(unsigned, signed, key.key, key.certificate, MIN_SDK)
            }
            // After signing, only the signed copy is needed.
            unsigned.delete()

            // The signature must verify and every entry must stay aligned.
            step("verify")
            ApkZip.verifySignature(signed, key.certificate, MIN_SDK)
            val misaligned = ApkZip.misaligned(signed)
            if (misaligned.isNotEmpty()) throw IOException("signing left ${misaligned.size} entries misaligned, first: ${misaligned[0]}")

            // Whitebox the output: the spec inside is exactly the one given,
            // and the binary manifest reads back the id asked for.
            java.util.zip.ZipFile(signed).use { zip ->
                val embedded = zip.getEntry(ApkZip.SPEC_ENTRY) ?: throw IOException("the built APK has no ${ApkZip.SPEC_ENTRY}")
                // The embedded spec is compared by hash with the bytes that were given.
                val readBack = zip.getInputStream(embedded).use { it.readBytes() }
                if (ApkZip.sha256Hex(readBack) != specSha256) throw IOException("the spec inside the built APK differs from the one given")
                val manifestEntry = zip.getEntry(ApkZip.MANIFEST) ?: throw IOException("the built APK has no AndroidManifest.xml")
                val binary = zip.getInputStream(manifestEntry).use { it.readBytes() }
                Axml.packageName(binary).let {
                    if (it != packageId) throw IOException("the built APK's manifest says $it, expected $packageId")
                }
                // The script bundle must be present and non-empty.
                val bundleEntry = zip.getEntry(ApkZip.JS_BUNDLE_ENTRY)
                if (bundleEntry == null || bundleEntry.size == 0L) throw IOException("the built APK has no assets/index.android.bundle")
                // The icon handed in must be the icon baked in, read back the
                // same way the spec is.
                for (added in iconEntries) {
                    val art = zip.getEntry(added.name) ?: throw IOException("the built APK has no ${added.name}")
                    val bytes = zip.getInputStream(art).use { it.readBytes() }
                    // The icon bytes are compared for exact equality with the entry that was
                    // handed to the repack.
                    if (!java.util.Arrays.equals(bytes, added.data)) throw IOException("the icon inside the built APK differs from the one given")
                }
                // A copied template signature file must not survive the re-sign.
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val name = entries.nextElement().name
                    // Any signature file left in the output means the template's old signature was
                    // carried over.
                    if (ApkZip.isSignatureFile(name)) throw IOException("the built APK still carries an old signature file: $name")
                }
            }
            // No entry may carry one of this app's secrets.
            ApkZip.entryContaining(signed, liveSecrets)?.let { leaked ->
                throw IOException("the built APK still carries a private value of this app, in $leaked")
            }
            // The system package parser must accept it and read back the id and the name.
            context.packageManager.getPackageArchiveInfo(signed.path, 0)?.also {
                if (it.packageName != packageId) throw IOException("the system reads the built APK as ${it.packageName}, expected $packageId")
                // nonLocalizedLabel is null when the label is a resource reference; the name is
                // checked only when the parser reports a literal label.
                it.applicationInfo?.nonLocalizedLabel?.toString()?.let { read ->
                    if (read != appName) throw IOException("the system reads the built app's name as \"$read\", expected \"$appName\"")
                }
            } ?: throw IOException("the system package parser rejects the built APK")

            val sha256 = ApkZip.sha256Hex(signed)
            // File.renameTo is not guaranteed to replace an existing file, so the old APK is
            // removed first.
            finalApk.delete()
            if (!signed.renameTo(finalApk)) {
                throw IOException("cannot move the built APK to ${finalApk.path}")
            }
            step("done")
            return Result(
                apkPath = finalApk.absolutePath,
                packageId = packageId,
                label = appName,
                bytes = finalApk.length(),
                sha256 = sha256,
                specSha256 = specSha256,
                signer = key.kind,
                signerCertSha256 = ApkZip.sha256Hex(key.certificate.encoded),
                signerNote = signerNote,
                ms = SystemClock.elapsedRealtime() - buildStart,
                steps = steps,
            )
        } catch (oom: OutOfMemoryError) {
            // Memory exhaustion gets a fixed message, and nothing is logged.
            unsigned.delete(); signed.delete()
            throw BuildException(stepName, "$stepName: out of memory", oom)
        } catch (e: Exception) {
            unsigned.delete(); signed.delete()
            Log.e(TAG, "build failed at step $stepName", e)
            throw BuildException(stepName, "$stepName: ${describe(e)}", e)
        } catch (t: Throwable) {
            // Other throwables are rethrown unwrapped after cleanup.
            unsigned.delete(); signed.delete()
            throw t
        }
    }

    /** A throwable's message, or its class name when the message is blank. */
    private fun describe(t: Throwable): String = t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName

    /**
     * The non-empty values of this app's private string resources, filtered by
     * [ApkZip.liveSecrets]. An absent resource is skipped.
     */
    @Suppress("DiscouragedApi")
    private fun privateStrings(context: Context): List<String> {
        val values = ArrayList<String>()
        for (name in PRIVATE_STRING_RESOURCES) {
            // Resources are looked up under the package that owns R, which need not equal
            // context.packageName.
            val id = context.resources.getIdentifier(
                name, "string", context.resources.getResourcePackageName(R.string.app_name),
            )
            // An id of 0 means no resource of that name exists.
            if (id != 0) {
                val value = context.resources.getString(id)
                if (value.isNotEmpty()) values.add(value)
            }
        }
        return ApkZip.liveSecrets(values)
    }

    /** The common name of a project's signing certificate. */
    private fun commonName(packageId: String): String = packageId

    /** The AndroidKeyStore AES key that encrypts stored software keys. */
    private fun wrapKey(): SecretKey {
        // An AndroidKeyStore instance must be loaded with null before any lookup.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(WRAP_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            WRAP_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    /** The AndroidKeyStore RSA key for [packageId]'s builds, created on first use. */
    private fun keystoreKey(
        packageId: String,
        @Suppress("UNUSED_PARAMETER") label: String,
    ): SigningKey {
        val alias = KEY_ALIAS_PREFIX + packageId
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // The keystore key is created only once per alias, so later builds of the project keep the
        // same certificate.
        if (!ks.containsAlias(alias)) {
            val now = System.currentTimeMillis()
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setCertificateSubject(X500Principal("CN=${commonName(packageId)}"))
                .setCertificateSerialNumber(BigInteger.ONE)
                .setCertificateNotBefore(Date(now - DAY_MS))
                .setCertificateNotAfter(Date(now + VALIDITY_MS))
                .build()
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE).run {
                initialize(spec)
                generateKeyPair()
            }
        }
        val privateKey = ks.getKey(alias, null) as? PrivateKey
            ?: throw IOException("the keystore has no private key under $alias")
        val certificate = ks.getCertificate(alias) as? X509Certificate
            ?: throw IOException("the keystore has no certificate under $alias")
        return SigningKey(privateKey, certificate, SIGNER_KEYSTORE)
    }

    // Per-app software keys, stored encrypted under [wrapKey], next to their certificates.
    private fun softwareKeyFile(context: Context, packageId: String) = File(File(context.filesDir, "keys"), "$packageId.key")
    private fun softwareCertFile(context: Context, packageId: String) = File(File(context.filesDir, "keys"), "$packageId.cer")

    /**
     * This returns the stored software key when one exists. Otherwise it generates an RSA 2048 key
     * with a self-signed certificate, stores the key encrypted under wrapKey, and stores the
     * certificate beside it.
     */
    private fun softwareKey(context: Context, packageId: String, label: String): SigningKey {
        loadSoftwareKey(context, packageId)?.let { return it }
        val keyPair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA).run {
            initialize(2048)
            generateKeyPair()
        }
        val now = System.currentTimeMillis()
        val certificate = ApkZip.selfSigned(
            keyPair,
            commonName(packageId),
            Date(now - DAY_MS),
            Date(now + VALIDITY_MS),
        )
        val wrap = Cipher.getInstance("AES/GCM/NoPadding").run {
            // Initialising without an IV lets the provider pick one. It is read back through iv so
            // it can be stored alongside the ciphertext.
            init(Cipher.ENCRYPT_MODE, wrapKey())
            iv to doFinal(keyPair.private.encoded)
        }
        val keyFile = softwareKeyFile(context, packageId)
        val keysDir = keyFile.parentFile!!
        if (!keysDir.isDirectory && !keysDir.mkdirs()) {
            throw IOException("cannot create ${keysDir.path}")
        }
        val certFile = softwareCertFile(context, packageId)
        // Both files must exist for loadSoftwareKey to find a key; the certificate is written
        // first.
        certFile.writeBytes(certificate.encoded)
        // Stored as: IV length (one byte), IV, ciphertext.
        keyFile.writeBytes(byteArrayOf(wrap.first.size.toByte()) + wrap.first + wrap.second)
        return SigningKey(keyPair.private, certificate, SIGNER_SOFTWARE)
    }

    /** An existing per-app software key, or null when none is stored. */
    private fun loadSoftwareKey(context: Context, packageId: String): SigningKey? {
        val keyFile = softwareKeyFile(context, packageId)
        val certFile = softwareCertFile(context, packageId)
        // If either file is missing, null is returned, and a caller falling back to softwareKey
        // generates a new key.
        if (!keyFile.isFile || !certFile.isFile) return null
        val data = keyFile.readBytes()
        // Fewer than 13 bytes cannot hold the length byte and a 12-byte GCM IV, so the file is
        // reported as damaged rather than handed to the cipher.
        if (data.size < 13) throw IOException("the stored signing key for $packageId is damaged")
        // The first byte is the IV length, as written by softwareKey.
        val ivLength = data[0].toInt()
        val privateKey = Cipher.getInstance("AES/GCM/NoPadding").run {
            // This uses a 128-bit GCM tag and reads the IV straight out of the file buffer
            // starting at offset 1. The ciphertext follows the IV.
            init(Cipher.DECRYPT_MODE, wrapKey(), GCMParameterSpec(128, data, 1, ivLength))
            KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA)
                .generatePrivate(PKCS8EncodedKeySpec(doFinal(data, 1 + ivLength, data.size - 1 - ivLength)))
        }
        val certificate = certFile.inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        } as X509Certificate
        return SigningKey(privateKey, certificate, SIGNER_SOFTWARE)
    }

    /** The signer kind of a key held in AndroidKeyStore. */
    const val SIGNER_KEYSTORE = "android-keystore"

    /**
     * This holds a private key, its certificate, and its kind, which is either SIGNER_KEYSTORE or
     * SIGNER_SOFTWARE.
     */
    private class SigningKey(val key: PrivateKey, val certificate: X509Certificate, val kind: String)
}
