package sh.wheeel.shell.apkinspect

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

/**
 * Inspects an app's APK and reports string constants found in its dex files
 * and manifest: URLs, paths, headers, field names, ids and search strings.
 *
 * These are only string CONSTANTS from the bytecode, so they say where an app
 * talks to, never what comes back at runtime.
 */
class ApkInspectModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName() = "WheeelApkInspect"

    /**
     * One thread, so lookups and inspections run in order and never in parallel.
     */
    private val pool = Executors.newSingleThreadExecutor()

    @ReactMethod
    fun isInstalled(pkg: String, promise: Promise) {
        promise.resolve(installedPath(pkg) != null)
    }

    /**
     * Find an installed app by what the user knows it as. Matches the
     * launcher label and falls back to the package id for user-installed
     * apps. Prefers the shortest matching package.
     */
    @ReactMethod
    fun findInstalled(label: String, promise: Promise) {
        val q = label.trim().lowercase()
        // Queries under 2 characters resolve null without scanning packages.
        if (q.length < 2) { promise.resolve(null); return }
        pool.execute {
            try {
                var labelHit: String? = null
                var pkgHit: String? = null
                for (app in ctx.packageManager.getInstalledApplications(0)) {
                    val pkg = app.packageName ?: continue
                    // Skip package-less entries and the OS's own packages
                    // (com.android.* and android*).
                    if (pkg.startsWith("com.android.") || pkg.startsWith("android")) continue
                    val name = try {
                        ctx.packageManager.getApplicationLabel(app).toString()
                    } catch (_: Exception) { "" }
                    val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    when {
                        InstalledMatch.label(name, q, isSystem) ->
                            if (labelHit == null || pkg.length < labelHit!!.length) labelHit = pkg
                        // Package matches are restricted to user-installed apps.
                        !isSystem && InstalledMatch.pkg(pkg, q) ->
                            if (pkgHit == null || pkg.length < pkgHit!!.length) pkgHit = pkg
                    }
                }
                // A label match always beats a package-id match, however short the package.
                promise.resolve(labelHit ?: pkgHit)
            } catch (_: Exception) {
                promise.resolve(null)
            }
        }
    }

    /**
     * Open the app's page in the store app, falling back to the Play web page.
     */
    @ReactMethod
    fun openInStore(pkg: String, promise: Promise) {
        try {
            val market = Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // resolveActivity is null when no app handles market: links.
            if (market.resolveActivity(ctx.packageManager) == null) {
                ctx.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                ctx.startActivity(market)
            }
            promise.resolve(true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * @param source either an installed package id, or a file:/content: URI /
     *               path to an .apk file.
     */
    @ReactMethod
    fun inspect(source: String, promise: Promise) {
        pool.execute {
            try {
                val input = openApk(source)
                    ?: return@execute promise.reject("not_found",
                        "That app is not installed and no file was given.")
                val manifestStrings = ArrayList<String>()
                // use closes the source stream even when reading throws.
                val strings = input.use { extractDexStrings(it, manifestStrings) }
                val arr = Arguments.createArray()
                for (s in filterInteresting(strings, manifestStrings)) arr.pushString(s)
                promise.resolve(arr)
            } catch (e: Exception) {
                promise.reject("inspect_failed", e.message ?: "The app could not be read.")
            }
        }
    }

    /**
     * An unknown package throws NameNotFoundException, which maps to null.
     */
    private fun installedPath(pkg: String): String? = try {
        ctx.packageManager.getApplicationInfo(pkg, 0).sourceDir
    } catch (_: PackageManager.NameNotFoundException) { null }

    /** Open either an installed package's apk or a user-supplied file. */
    private fun openApk(source: String): InputStream? {
        // An installed package id wins over a file path of the same text.
        installedPath(source)?.let { return FileInputStream(it) }
        if (source.startsWith("content:") || source.startsWith("file:")) {
            return try { ctx.contentResolver.openInputStream(Uri.parse(source)) } catch (_: Exception) { null }
        }
        val raw = File(source)
        if (raw.isFile) return FileInputStream(raw)
        return null
    }

    // ---- minimal dex string_id reader (no library) -------------------

    private fun extractDexStrings(apk: InputStream, manifest: ArrayList<String>): List<String> {
        val out = ArrayList<String>()
        ZipInputStream(apk).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val name = entry.name
                // This matches classes.dex, classes2.dex and so on; dex files in other folders are
                // ignored.
                if (name.endsWith(".dex") && name.startsWith("classes")) {
                    dexStrings(zis.readBytes(), out)
                } else if (name == "AndroidManifest.xml") {
                    try { manifest.addAll(AxmlManifest.evidence(zis.readBytes())) }
                    catch (_: Exception) { /* best effort */ }
                }
                zis.closeEntry()
                // The cap is only checked between zip entries, so one large dex can push the list
                // well past 1.5 million before the loop stops.
                if (out.size > 1_500_000) break // enough; cap memory
                entry = zis.nextEntry
            }
        }
        return out
    }

    /**
     * Little-endian: bytes 70 00 00 00 give 0x70 = 112.
     */
    private fun readU32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or
        ((b[o + 1].toInt() and 0xff) shl 8) or
        ((b[o + 2].toInt() and 0xff) shl 16) or
        ((b[o + 3].toInt() and 0xff) shl 24)

    private fun dexStrings(b: ByteArray, out: ArrayList<String>) {
        // A dex header is 0x70 bytes; anything shorter, or not starting with the bytes "de", is
        // skipped rather than treated as an error.
        if (b.size < 0x70 || b[0].toInt() != 0x64 || b[1].toInt() != 0x65) return // "de"
        // Header fields are little-endian: string_ids_size sits at offset 56 and string_ids_off at
        // 60.
        val stringCount = readU32(b, 56)
        val stringIdsOff = readU32(b, 60)
        // Capping the count at 5,000,000 keeps stringCount * 4 at no more than 20,000,000, so the
        // bounds check cannot overflow Int. A header value with the top bit set reads as negative
        // here and is rejected by the <= 0 tests.
        if (stringCount <= 0 || stringCount > 5_000_000 ||
            stringIdsOff <= 0 || stringIdsOff + stringCount * 4 > b.size) return
        for (i in 0 until stringCount) {
            val dataOff = readU32(b, stringIdsOff + i * 4)
            // Each string_id entry points into the same buffer; offsets outside it are skipped one
            // by one, so a bad entry does not drop the rest.
            if (dataOff <= 0 || dataOff >= b.size) continue
            var p = dataOff
            // skip ULEB128 utf16 length
            while (p < b.size && (b[p].toInt() and 0x80) != 0) p++
            p++
            val start = p
            // The string data runs to the NUL byte; empty strings are not added.
            while (p < b.size && b[p].toInt() != 0) p++
            if (p > start) out.add(String(b, start, p - start, Charsets.UTF_8))
        }
    }

    // ---- picking the interesting strings -----------------------------

    companion object {
        private val searchRe = Regex(
            // search/product API vocabulary
            "search|product|article|barcode|\\bean\\b|gtin|\\bscan|autocomplet|suggest|assortment|offer|catalog",
            RegexOption.IGNORE_CASE)
        private val gqlRe = Regex(
            "query[ {]|mutation[ {]|__typename|fragment |graphql|\\$\\w+:",
            RegexOption.IGNORE_CASE)
        // Substrings that mark field names worth reporting.
        private val FIELD_HINTS = listOf("product", "price", "name", "title", "brand",
            "image", "img", "photo", "barcode", "ean", "gtin", "amount", "quantity",
            "unit", "currency", "id", "sku", "category", "offer", "store", "search", "query")
    }

    private fun filterInteresting(all: List<String>, manifest: List<String> = emptyList()): List<String> {
        val paths = LinkedHashSet<String>()
        val headers = LinkedHashSet<String>()
        val hosts = LinkedHashSet<String>()
        val search = LinkedHashSet<String>()
        val fields = LinkedHashSet<String>()
        val uuids = LinkedHashSet<String>()

        for (raw in all) {
            val s = raw.trim()
            if (s.length < 3) continue
            when {
                // UUIDs skip the search pass below, because of the continue. Every other branch
                // falls through to it.
                uuidRe.matches(s) -> { uuids.add("id-candidate $s"); continue }
                // Strings over 160 chars get no class, but those up to 600 can still land in the
                // search set.
                s.length > 160 -> { /* other long blobs: only the passes below */ }
                s.startsWith("http://") || s.startsWith("https://") -> hosts.add(s)
                headerRe.matches(s) -> headers.add(s)
                s.startsWith("/") && pathRe.matches(s) -> paths.add(s)
                // Full URLs were taken by the http branch above, so this one mostly catches bare
                // hosts under 80 chars.
                s.contains('.') && !s.contains(' ') && hostRe.matches(s) && s.length < 80 -> hosts.add(s)
                // Relative API path segments without a leading slash
                // (Retrofit-style constants like "v1/products").
                relPathRe.matches(s) && apiHintRe.containsMatchIn(s) -> paths.add(s)
                // Field names containing one of the hints.
                fieldRe.matches(s) && FIELD_HINTS.any { s.contains(it, ignoreCase = true) } -> fields.add(s)
            }
            // Search/product vocabulary: queries, mutations, query templates.
            if (s.length in 4..600 && searchRe.containsMatchIn(s) &&
                (gqlRe.containsMatchIn(s) || s.contains('{') ||
                 s.contains('/') || s.contains('(') || !s.contains(' '))
            ) search.add(s)
        }

        // GraphQL-looking strings first, then the longer ones.
        val gql = search.sortedByDescending { (if (gqlRe.containsMatchIn(it)) 1000 else 0) + minOf(it.length, 400) }
        // Each class gets its own count and character budget so one noisy
        // class cannot drown the others.
        val out = mutableListOf<String>()
        fun add(items: Collection<String>, max: Int, budget: Int) {
            var used = 0; var n = 0
            for (s in items) {
                // Stops at the first item that does not fit rather than trying shorter ones. The +
                // 1 counts a separator per item.
                if (n >= max || used + s.length + 1 > budget) break
                out.add(s); used += s.length + 1; n++
            }
        }
        // Output order follows these calls: manifest evidence first, field names last.
        add(manifest, 40, 2500)
        add(uuids, 30, 1300)
        add(hosts, 120, 3500)        // full URLs as well as bare hosts
        add(paths, 400, 7000)
        add(headers, 60, 1000)
        add(gql, 200, 7000)
        add(fields, 300, 2500)
        // A string can sit in two sets (a URL in both hosts and search), so duplicates are dropped
        // here, keeping the first place.
        return out.distinct()
    }

    /** Common HTTP header names and X-* headers. */
    private val headerRe =
        Regex("^(Authorization|Content-Type|Accept|Accept-Encoding|User-Agent|Bearer|Cookie|X-[A-Za-z0-9-]+)$")
    private val hostRe = Regex("^(https?://)?([a-z0-9-]+\\.)+[a-z]{2,}(/.*)?$", RegexOption.IGNORE_CASE)
    // Bounded repetition so a pathological multi-KB "string" can't hang a regex.
    private val pathRe = Regex("^/[A-Za-z0-9_{}./:-]{1,80}$")
    // Relative paths (no leading slash) of 2 to 9 segments.
    private val relPathRe = Regex("^[A-Za-z][A-Za-z0-9_-]*(/[A-Za-z0-9_{}.:-]+){1,8}$")
    private val apiHintRe = Regex(
        "(^|/)(v[0-9]+|api|products?|search|stores?|offers?|authz|customers?|kapp|loyalty|catalog|assortment|coupons?|token|authorize)(/|$)",
        RegexOption.IGNORE_CASE)
    // Lowercase-led, letters/digits/underscore: response-field, not a class.
    private val fieldRe = Regex("^[a-z][a-zA-Z0-9_]{2,40}$")
    // UUID
    private val uuidRe = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
}
