/*
 * Drives the WheeelPackager module through Host.call and checks the APKs it writes. build turns a
 * JSON spec, a package id, a label and an optional icon data URL into a signed APK under
 * filesDir/builds; the tests check it with apksig's ApkVerifier, the package manager's archive
 * parser and the APK's zip entries. Signing keys are kept per package id, so a rebuild keeps its
 * certificate, both with a keystore key and with the software key made when the keystore one can't
 * sign. host.line("device ...") sets up device state first, such as the grant to install apps or
 * an installed app, which install, share, isInstalled and launch then read.
 */
package sh.wheeel.shell.packager

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.android.apksig.ApkVerifier
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import javax.crypto.KeyGenerator
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sh.wheeel.shell.R
import sh.wheeel.shell.host.Host

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PackagerTest {
    private val host = Host()
    /**
     * Builds go to builds/ and software signing keys to keys/ under this folder.
     */
    private val files = host.ctx.filesDir

    private fun call(method: String, vararg args: Any?) = host.call("WheeelPackager", method, JSONArray(args.toList()), 60_000)

    /**
     * Fails on any error code and returns the reply's map of apkPath, signer and certificate
     * details.
     */
    private fun build(spec: String, id: String, label: String, icon: String? = null) =
        call("build", spec, id, label, icon).also { assertNull(it.message, it.code) }.value as ReadableMap

    /**
     * The APK must verify and have exactly one signer (single throws otherwise); the result is the
     * SHA-256 hex of that signer's encoded certificate.
     */
    private fun verifiedCert(apk: File): String {
        val result = ApkVerifier.Builder(apk).build().verify()
        assertTrue(result.isVerified)
        return ApkZip.sha256Hex(result.signerCertificates.single().encoded)
    }

    @Test
    fun embeddedSpecAndPackageName() {
        // This app carries no embedded spec of its own.
        assertNull(call("embeddedSpec").value)
        assertEquals("sh.wheeel.shell", call("packageName").value)
    }

    @Test
    fun buildMakesASignedAppOfTheSpecAndARebuildKeepsItsCertificate() {
        val picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val icon = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val spec = """{"name": "Calc", "permissions": ["android.permission.INTERNET"]}"""
        // The label is given with spaces around it, and 216 shows the built app's label trimmed to
        // "Calc".
        val built = build(spec, "app.example.calc", " Calc ", "data:image/png;base64," + Base64.encodeToString(icon, 0))
        val apk = File(built.getString("apkPath")!!)
        assertEquals(File(files, "builds/app.example.calc.apk"), apk)
        assertEquals(ApkPackager.SIGNER_KEYSTORE, built.getString("signer"))
        assertEquals(built.getString("signerCertSha256"), verifiedCert(apk))

        val info = host.ctx.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_PERMISSIONS)!!
        assertEquals("app.example.calc", info.packageName)
        assertEquals("Calc", info.applicationInfo!!.nonLocalizedLabel)
        assertEquals(listOf("android.permission.INTERNET"), info.requestedPermissions!!.toList())
        ZipFile(apk).use { zip ->
            fun entry(name: String) = zip.getInputStream(zip.getEntry(name)).readBytes()
            assertArrayEquals(spec.toByteArray(), entry("assets/wheeel/app.json"))
            // ISO_8859_1 maps every byte to one char, so the whole resource table can be searched
            // for the app's chimeera_app_key string, which must not be copied into the built app.
            assertFalse(String(entry("resources.arsc"), Charsets.ISO_8859_1).contains(host.ctx.getString(R.string.chimeera_app_key)))
            val art = entry("res/mipmap-mdpi-v4/ic_launcher.png")
            assertEquals(Color.RED, BitmapFactory.decodeByteArray(art, 0, art.size).getPixel(24, 24))
        }

        // Rebuilt without an icon, it must still carry the same certificate, since the signing key
        // is kept for the package id.
        val again = build(spec, "app.example.calc", "Calc")
        assertEquals(built.getString("signerCertSha256"), again.getString("signerCertSha256"))
        assertEquals(built.getString("signerCertSha256"), verifiedCert(apk))
    }

    @Test
    fun buildRefusesBadInputAndLeavesNothingBehind() {
        // Each bad input must fail with build_failed, and its message begins with the stage that
        // refused it: check for the arguments, repack for the icon.
        for ((args, refusal) in listOf(
            listOf("{}", "calc", "Calc", null) to "check: \"calc\" is not a valid package id",
            listOf("{}", "sh.wheeel.shell", "Calc", null) to "check: the package id must differ from this app's own",
            listOf("{}", "app.example.calc", "  ", null) to "check: the app name is empty",
            listOf("[]", "app.example.calc", "Calc", null) to "check: the spec is not a JSON object",
            listOf("{}", "app.example.calc", "Calc", "bm90IGEgcGljdHVyZQ==") to "repack: the icon is not a picture",
        )) {
            val reply = call("build", *args.toTypedArray())
            assertEquals("build_failed", reply.code)
            assertTrue(reply.message, reply.message!!.startsWith(refusal))
        }
        // No refused build leaves anything in the builds folder.
        assertTrue(File(files, "builds").list().isNullOrEmpty())
        // An app made from a spec carries it, and packages nothing.
        assertNotNull(SpecInfo.refusal("{}", "{}"))
    }

    @Test
    fun withoutAUsableKeystoreKeyASoftwareKeyIsMadeKeptAndReused() {
        // Something other than a signing key under the project's alias: the keystore path fails.
        KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
            init(KeyGenParameterSpec.Builder("wheeel.project.app.example.soft", KeyProperties.PURPOSE_ENCRYPT).build())
            generateKey()
        }
        val first = build("{}", "app.example.soft", "Soft")
        assertEquals(ApkPackager.SIGNER_SOFTWARE, first.getString("signer"))
        assertTrue(first.getString("signerNote")!!.startsWith("keystore key unavailable"))
        // The software key is saved as keys/<package id>.key.
        assertTrue(File(files, "keys/app.example.soft.key").isFile)

        val again = build("{}", "app.example.soft", "Soft")
        assertEquals(ApkPackager.SIGNER_SOFTWARE, again.getString("signer"))
        // The second build loads that saved key, so its APK verifies with the first build's
        // certificate.
        assertEquals(first.getString("signerCertSha256"), verifiedCert(File(again.getString("apkPath")!!)))
    }

    @Test
    fun installAndShareOfferTheApkByItsContentUri() {
        // A few bytes of text under the APK's name are enough, since install and share only hand
        // the file on.
        val apk = File(files, "builds/app.example.calc.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        val started = shadowOf(host.activity)
        // Without the grant to install apps, install replies needs_permission and opens the
        // settings screen where the user can give it.
        assertEquals("needs_permission", call("install", apk.path).code)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)

        host.line("device installs")
        // Files under filesDir/builds are offered under this content URI.
        val uri = Uri.parse("content://sh.wheeel.shell.files/builds/app.example.calc.apk")
        assertNull(call("install", apk.path).code)
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(uri, it.data)
            assertEquals("application/vnd.android.package-archive", it.type)
        }
        // share starts a chooser; the APK's URI is in the stream extra of the intent the chooser
        // wraps.
        assertNull(call("share", apk.path).code)
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            @Suppress("DEPRECATION")
            assertEquals(uri, it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        // A missing file gives not_found for install and for share alike.
        assertEquals("not_found", call("install", "$files/builds/none.apk").code)
        assertEquals("not_found", call("share", "$files/builds/none.apk").code)
    }

    @Test
    fun isInstalledAndLaunchFollowThePackageManager() {
        assertEquals(false, call("isInstalled", "app.example.calc").value)
        assertEquals("not_installed", call("launch", "app.example.calc").code)

        // The app is installed with a launcher activity named <package>.Main, which launch then
        // starts.
        host.line("device app app.example.calc Calc")
        assertEquals(true, call("isInstalled", "app.example.calc").value)
        assertNull(call("launch", "app.example.calc").code)
        assertEquals(ComponentName("app.example.calc", "app.example.calc.Main"), shadowOf(host.activity).nextStartedActivity.component)
    }
}
