/*
 * Tests WheeelApkInspect through the Host. It covers package lookup by label, installed checks and
 * store opening against Robolectric's package manager, then runs inspect on an APK built by
 * WheeelPackager, before and after a hand-made classes.dex is added. Each call sends its arguments
 * as a JSON array and waits up to 60 s.
 */
package sh.wheeel.shell.apkinspect

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.wheeel.shell.host.Host

@RunWith(RobolectricTestRunner::class)
class ApkInspectTest {
    private val host = Host()

    private fun call(method: String, vararg args: Any?) = host.call("WheeelApkInspect", method, JSONArray(args.toList()), 60_000)

    @Test
    fun findInstalledIsInstalledAndOpenInStore() {
        // device app registers an installed package with a label, so a search for calculator finds
        // it and one for abacus finds nothing.
        host.line("device app org.example.calculator Pocket Calculator")
        assertEquals("org.example.calculator", call("findInstalled", "calculator").value)
        assertNull(call("findInstalled", "abacus").value)
        assertEquals(true, call("isInstalled", "org.example.calculator").value)
        assertEquals(false, call("isInstalled", "org.example.none").value)

        val started = shadowOf(RuntimeEnvironment.getApplication())
        // With no app handling market links, openInStore opens the store's https page; once a
        // resolver for the market URI is registered, it opens that URI instead.
        assertEquals(true, call("openInStore", "org.example.calculator").value)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=org.example.calculator"), started.nextStartedActivity.data)
        val market = Uri.parse("market://details?id=org.example.calculator")
        val pm = shadowOf(host.ctx.packageManager)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, market), ResolveInfo().apply {
            activityInfo = pm.addActivityIfNotPresent(android.content.ComponentName("org.example.store", "org.example.store.Main"))
        })
        assertEquals(true, call("openInStore", "org.example.calculator").value)
        assertEquals(market, started.nextStartedActivity.data)
    }

    @Test
    fun inspectReportsManifestEvidenceAndDexStrings() {
        val built = host.call("WheeelPackager", "build", JSONArray(listOf("{}", "app.example.seen", "Seen", null)), 60_000)
        val apk = File((built.value as ReadableMap).getString("apkPath")!!)
        // The built APK on its own yields one finding.
        assertEquals(listOf("redirect market://"), (call("inspect", apk.path).value as ReadableArray).toArrayList())

        // The same APK with a classes.dex whose string table holds one address.
        val withDex = File(host.ctx.filesDir, "with-dex.apk")
        // Copies every entry of the built APK into a new zip, then appends classes.dex.
        ZipOutputStream(withDex.outputStream()).use { out ->
            ZipFile(apk).use { zip ->
                for (e in zip.entries()) out.putNextEntry(ZipEntry(e.name)).also { zip.getInputStream(e).copyTo(out) }
            }
            out.putNextEntry(ZipEntry("classes.dex"))
            out.write(dex("https://api.example.org/v1/products"))
        }
        assertEquals(
            listOf("redirect market://", "https://api.example.org/v1/products"),
            (call("inspect", withDex.path).value as ReadableArray).toArrayList(),
        )
        // A missing path gives the error code not_found.
        assertEquals("not_found", call("inspect", "${host.ctx.filesDir}/none.apk").code)
    }

    /** A dex file of only a header and a string table. */
    private fun dex(vararg strings: String): ByteArray {
        // The string ID table starts at 0x70, right after the header, with one 4-byte offset per
        // string, so string data begins at table.
        val table = 0x70 + 4 * strings.size
        // Each string's data is one length byte, then its bytes, then a zero; a single length byte
        // only holds lengths under 128.
        val data = strings.map { byteArrayOf(it.length.toByte()) + it.toByteArray() + 0 }
        val head = ByteBuffer.allocate(table).order(ByteOrder.LITTLE_ENDIAN)
            .put("dex\n035\u0000".toByteArray()).putInt(56, strings.size).putInt(60, 0x70)
        var at = table
        data.forEachIndexed { i, d -> head.putInt(0x70 + 4 * i, at); at += d.size }
        // For the one 35-character address, table is 116, its ID entry points to 116, and the 37
        // data bytes follow, making 153 bytes in all.
        return data.fold(head.array()) { all, d -> all + d }
    }
}
