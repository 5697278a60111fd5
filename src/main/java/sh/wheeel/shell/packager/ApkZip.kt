/*
 * Builds a new APK from a template APK and signs it. readEntries parses the
 * end-of-central-directory record and the central directory into Entry records, and readEntry and
 * dataOffset follow each record to its local header and data. repack streams the kept entries
 * through Writer. Writer writes each local header with alignment padding, keeps a Central record
 * for it, and writes the central directory and end record when finish() is called, which has to
 * happen last. repackWithSpec runs the whole path: rewritten manifest, scrubbed resources.arsc,
 * repack, an alignment check and a read-back of the spec. After that, sign, verifySignature and
 * selfSigned use apksig and hand-built DER.
 */
package sh.wheeel.shell.packager

import com.android.apksig.ApkSigner
import com.android.apksig.ApkVerifier
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.Inflater
import java.util.zip.ZipFile

/**
 * Rebuilds a template APK around a new binary AndroidManifest.xml, a new
 * assets/wheeel/app.json and, where asked, replaced resources.
 *
 * Entries of the template that are kept are copied byte for byte. Stored
 * entries are aligned on write: a .so under lib/ on a 16 KiB boundary, every
 * other stored entry on 4 bytes. misaligned() checks that against the file
 * that was written.
 */
object ApkZip {

    const val MANIFEST = "AndroidManifest.xml"
    /**
     * repackWithSpec always writes this entry stored. After repack it reads the entry back from
     * the target and compares it byte for byte.
     */
    const val SPEC_ENTRY = "assets/wheeel/app.json"
    /**
     * requireJsBundle refuses a template that lacks this entry or whose uncompressed size is zero.
     */
    const val JS_BUNDLE_ENTRY = "assets/index.android.bundle"
    /**
     * Written only when secrets are given. It is then always stored uncompressed, so it gets the
     * 4-byte boundary.
     */
    const val RESOURCES = "resources.arsc"

    /** Where the page-aligned native libraries have to begin. */
    const val SO_ALIGNMENT = 16384

    /** Boundary for every other uncompressed entry. */
    const val STORED_ALIGNMENT = 4

    /** Id of the zip extra field that records an entry's alignment. */
    private const val EXTRA_ALIGNMENT_ID = 0xd935
    /**
     * scrub overwrites matches with this character. liveSecrets drops values made only of it,
     * because there is nothing left in them to remove.
     */
    private const val FILLER = 'x'

    /**
     * patterns enforces this through require, so a shorter secret throws IllegalArgumentException
     * rather than IOException.
     */
    private const val MIN_SECRET_LENGTH = 8

    /**
     * Size of the copy buffer in repack, of the output stream buffer, of the read buffer in
     * sha256Hex(File) and of each fresh read in the secret search.
     */
    private const val BUFFER = 64 * 1024

    /**
     * Zip signatures for the local file header, the central directory header and the
     * end-of-central-directory record. u32 and put32 read and write them little-endian.
     */
    private const val SIG_LFH = 0x04034b50
    private const val SIG_CDH = 0x02014b50
    private const val SIG_EOCD = 0x06054b50
    /**
     * Compression method codes of the zip format. Only these two are read, copied or written.
     */
    private const val METHOD_STORED = 0
    private const val METHOD_DEFLATED = 8
    /** Fixed timestamp of added entries: 1981-01-01 00:00. */
    private const val DOS_TIME = 0x0000
    /**
     * DOS date layout is years since 1980 in bits 9–15, month in bits 5–8 and day in bits 0–4.
     * Year 1, month 1 and day 1 give 512 + 32 + 1 = 545.
     */
    private const val DOS_DATE = (1 shl 9) or (1 shl 5) or 1
    /**
     * repack refuses encrypted entries, it clears the data-descriptor bit on copied entries, and
     * Writer.add sets the UTF-8 bit on every entry it adds.
     */
    private const val FLAG_ENCRYPTED = 0x0001
    private const val FLAG_DATA_DESCRIPTOR = 0x0008
    private const val FLAG_UTF8 = 0x0800

    /**
     * One central directory record as readEntries parsed it. The 32-bit unsigned fields are held
     * in Long so that values at or above 2^31 stay positive. headerOffset points at the local
     * header, not at the data.
     */
    class Entry(
        val name: String,
        val nameBytes: ByteArray,
        val versionMadeBy: Int,
        val flags: Int,
        val method: Int,
        val time: Int,
        val date: Int,
        val crc: Long,
        val compressedSize: Long,
        val size: Long,
        val internalAttrs: Int,
        val externalAttrs: Long,
        val headerOffset: Long,
    ) {
        /**
         * For a stored entry, repack also requires compressedSize to equal size.
         */
        val stored get() = method == METHOD_STORED
    }

    /**
     * compress is only a request. Writer.add stores the data anyway when deflating does not make
     * it smaller.
     */
    class NewEntry(val name: String, val data: ByteArray, val compress: Boolean)

    /**
     * Counts reported by repack. bytes is the length of the target file after the writer has been
     * closed.
     */
    class RepackStats(
        val copied: Int,
        val dropped: Int,
        val added: Int,
        val bytes: Long,
        /** Occurrences of the app's private values removed from resources.arsc. */
        val scrubbed: Int = 0,
    )

    /** Signature files of the template, which a new signature replaces. */
    fun isSignatureFile(name: String): Boolean {
        /**
         * A root-level stamp-cert-sha256 counts as a signature file along with those directly in
         * META-INF.
         */
        if (name == "stamp-cert-sha256") return true
        if (!name.startsWith("META-INF/")) return false
        // Only files directly in META-INF count; anything deeper stays.
        val leaf = name.substring("META-INF/".length)
        /**
         * META-INF/CERT.RSA is dropped, while META-INF/services/a.b is kept because its leaf still
         * contains a slash.
         */
        if ('/' in leaf) return false
        /**
         * Upper-casing first makes cert.rsa or manifest.mf match as well.
         */
        val upper = leaf.uppercase()
        return upper == "MANIFEST.MF" ||
            upper.endsWith(".SF") ||
            upper.endsWith(".RSA") ||
            upper.endsWith(".DSA") ||
            upper.endsWith(".EC")
    }

    /**
     * The manifest of [template] rewritten to [packageId] and [label]. The
     * template has to be [expectedPackage].
     */
    fun rewrittenManifest(
        template: File,
        expectedPackage: String,
        packageId: String,
        label: String,
        /** Permissions to keep; null keeps the list untouched. */
        keepPermissions: Set<String>? = null,
    ): ByteArray {
        // The first entry with the manifest's name is taken. readEntry also checks its size and
        // CRC.
        val manifest = RandomAccessFile(template, "r").use { raf ->
            val entry = readEntries(raf).firstOrNull { it.name == MANIFEST }
                ?: throw IOException("the template APK has no AndroidManifest.xml")
            readEntry(raf, entry)
        }
        // The package name is compared before anything is rewritten, so a template for another
        // package is refused with IOException.
        val current = Axml.packageName(manifest)
        if (current != expectedPackage) {
            throw IOException(
                "the template APK is $current but this app runs as $expectedPackage",
            )
        }
        // stripPermissions runs only when keepPermissions is non-null. An empty set is still
        // passed on to it.
        val rewritten = Axml.rewrite(manifest, current, packageId, label)
            .let { if (keepPermissions == null) it else Axml.stripPermissions(it, keepPermissions) }
        // Read back to check that the rewrite took.
        val written = Axml.packageName(rewritten)
        // The rewritten bytes must report packageId; otherwise nothing is returned.
        if (written != packageId) {
            throw IOException("the rewritten manifest says $written, expected $packageId")
        }
        return rewritten
    }

    /** Refuses a template that carries no JS bundle, or an empty one. */
    fun requireJsBundle(template: File) {
        // This overload opens and closes its own file handle.
        val entry = readEntries(template).firstOrNull { it.name == JS_BUNDLE_ENTRY }
        // size is the uncompressed size from the central directory, so an empty bundle is refused
        // just like a missing one.
        if (entry == null || entry.size == 0L) {
            throw IOException(
                "this build of wheeel has no JS bundle inside ($JS_BUNDLE_ENTRY), so an " +
                    "app made from it could not start on its own; install the debugbundle " +
                    "build of wheeel to package apps",
            )
        }
    }

    /**
     * Repacks [template] into [target] with [manifest] and [spec]. [extra]
     * replaces files under res/ of the template under their own name.
     * [secrets] are removed from resources.arsc; each has to be found there.
     * The spec is read back from [target] and compared with [spec].
     */
    fun repackWithSpec(
        template: File,
        target: File,
        manifest: ByteArray,
        spec: ByteArray,
        secrets: List<String> = emptyList(),
        extra: List<NewEntry> = emptyList(),
    ): RepackStats {
        // Checked before anything is read or written, so a template without a bundle leaves target
        // untouched.
        requireJsBundle(template)
        // The manifest is deflated only when that shrinks it. The spec is always stored, so its
        // bytes land unchanged on a 4-byte boundary.
        val additions = arrayListOf(
            NewEntry(MANIFEST, manifest, compress = true),
            NewEntry(SPEC_ENTRY, spec, compress = false),
        )
        if (extra.isNotEmpty()) {
            // Template names are read only when extra entries are given.
            val inTemplate = RandomAccessFile(template, "r").use { raf ->
                readEntries(raf).map { it.name }.toSet()
            }
            for (entry in extra) {
                // Each extra entry must replace an existing file under res/, so it can neither add
                // a new file nor reach the manifest, the spec or the resource table.
                if (entry.name !in inTemplate ||
                    entry.name == MANIFEST || entry.name == SPEC_ENTRY || entry.name == RESOURCES ||
                    !entry.name.startsWith("res/")
                ) {
                    throw IOException("${entry.name} is not a file of the template that may be replaced")
                }
                // An extra entry keeps its own compress choice. repack writes it at the template
                // entry's position.
                additions.add(entry)
            }
        }
        var scrubbed = 0
        if (secrets.isNotEmpty()) {
            // The table goes through readEntry, so a CRC mismatch stops the build here.
            val table = RandomAccessFile(template, "r").use { raf ->
                val entry = readEntries(raf).firstOrNull { it.name == RESOURCES }
                    ?: throw IOException("the template APK has no $RESOURCES to remove the app key from")
                readEntry(raf, entry)
            }
            // Each scrub edits table in place, so later secrets see the earlier replacements.
            for (secret in secrets) {
                val removed = scrub(table, secret)
                // A secret that matches nowhere aborts the build before repack writes any file.
                if (removed == 0) {
                    throw IOException("a private value of this app was not found in $RESOURCES; not building an app that might carry it")
                }
                // ASCII and UTF-16LE matches are counted together. One ASCII and two UTF-16LE hits
                // add 3.
                scrubbed += removed
            }
            // Stored uncompressed, so the scrubbed table sits 4-byte aligned in the output.
            additions.add(NewEntry(RESOURCES, table, compress = false))
        }
        // The template's signature files are dropped, since a new signature replaces them.
        val stats = repack(template, target, additions) { name -> isSignatureFile(name) }
        // The written file is reopened, so alignment is checked against the real local headers.
        val bad = misaligned(target)
        if (bad.isNotEmpty()) {
            throw IOException("repack left ${bad.size} entries misaligned, first: ${bad[0]}")
        }
        // What repack wrote, not what repack was given.
        RandomAccessFile(target, "r").use { raf ->
            val written = readEntries(raf).filter { it.name == SPEC_ENTRY }
            if (written.size != 1) {
                throw IOException("repack left ${written.size} entries named $SPEC_ENTRY, expected exactly one")
            }
            // readEntry also checks the stored CRC before the bytes are compared.
            if (!readEntry(raf, written[0]).contentEquals(spec)) {
                throw IOException("the spec written by repack differs from the one given")
            }
        }
        // repack's counts are passed on, with the scrub count added.
        return RepackStats(stats.copied, stats.dropped, stats.added, stats.bytes, scrubbed)
    }

    /** The values that are neither empty nor made only of the filler character. */
    fun liveSecrets(values: List<String>): List<String> =
        values.filter { secret -> secret.any { it != FILLER } }

    private fun patterns(secret: String): List<ByteArray> {
        // This also keeps every needle non-empty, which indexOf relies on when it reads
        // pattern[0].
        require(secret.length >= MIN_SECRET_LENGTH) {
            "a secret to remove must be at least $MIN_SECRET_LENGTH characters"
        }
        // Printable ASCII makes each character one byte in ASCII and two bytes (the character,
        // then 0) in UTF-16LE. The filler replacements therefore have exactly the needles'
        // lengths.
        require(secret.all { it.code in 0x20..0x7e }) {
            "a secret to remove must be plain ASCII"
        }
        // "abcdefgh" gives an 8-byte needle and a 16-byte needle a,0,b,0,….
        return listOf(
            secret.toByteArray(Charsets.US_ASCII),
            secret.toByteArray(Charsets.UTF_16LE),
        )
    }

    /**
     * Plain forward search within [from, to) that returns the first start index or -1. It checks
     * the first byte before comparing the rest.
     */
    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int, to: Int): Int {
        val first = pattern[0]
        var at = from
        // Stopping once at + pattern.size would pass to keeps every read of data inside the range.
        while (at + pattern.size <= to) {
            if (data[at] == first) {
                var j = 1
                while (j < pattern.size && data[at + j] == pattern[j]) j++
                if (j == pattern.size) return at
            }
            at++
        }
        return -1
    }

    /**
     * Overwrites [secret] with the filler character in its ASCII and UTF-16LE
     * forms. Returns the number of occurrences removed.
     */
    fun scrub(data: ByteArray, secret: String): Int {
        // Same length as the secret, so both replacement arrays match their needles byte for byte.
        val filled = FILLER.toString().repeat(secret.length)
        val replacements = listOf(
            filled.toByteArray(Charsets.US_ASCII),
            filled.toByteArray(Charsets.UTF_16LE),
        )
        var removed = 0
        // The ASCII form is handled first, then UTF-16LE. n picks the replacement of the same
        // form.
        for ((n, needle) in patterns(secret).withIndex()) {
            var at = indexOf(data, needle, 0, data.size)
            while (at >= 0) {
                // The data is overwritten in place, so the caller's array is changed.
                System.arraycopy(replacements[n], 0, data, at, needle.size)
                removed++
                at = indexOf(data, needle, at + needle.size, data.size)
            }
        }
        return removed
    }

    /**
     * The first entry of [apk] that still contains one of [secrets] in any of
     * the forms scrub removes, or null when none of them is in there.
     */
    fun entryContaining(apk: File, secrets: List<String>): String? {
        // Returns at once for an empty list, without opening the file.
        if (secrets.isEmpty()) return null
        // patterns applies its checks here too, so a short or non-ASCII secret throws.
        val needles = secrets.flatMap { patterns(it) }
        // Bytes kept between reads so that a match across two reads is found.
        val keep = needles.maxOf { it.size } - 1
        // The buffer holds the carried bytes plus up to 64 KiB of fresh data.
        val buf = ByteArray(keep + BUFFER)
        // ZipFile hands out inflated streams, so the search covers uncompressed content whatever
        // each entry's method is.
        ZipFile(apk).use { zip ->
            for (entry in Collections.list(zip.entries())) {
                // Directory entries have no content to search.
                if (entry.isDirectory) continue
                zip.getInputStream(entry).use { input ->
                    var have = 0
                    while (true) {
                        val n = input.read(buf, have, buf.size - have)
                        if (n < 0) break
                        have += n
                        // The whole filled part is searched, carried bytes included, so the first
                        // matching entry's name is returned as soon as any needle appears.
                        if (needles.any { indexOf(buf, it, 0, have) >= 0 }) return entry.name
                        // Only the last keep bytes are slid to the front. A needle split across
                        // two reads has at most keep bytes in the earlier chunk, so it is found
                        // after the next read.
                        if (have > keep) {
                            System.arraycopy(buf, have - keep, buf, 0, keep)
                            have = keep
                        }
                    }
                }
            }
        }
        return null
    }

    // --- parsing -----------------------------------------------------------

    fun readEntries(file: File): List<Entry> = RandomAccessFile(file, "r").use { readEntries(it) }

    /**
     * Reads only the end record and the central directory. Local headers are left to dataOffset.
     */
    fun readEntries(raf: RandomAccessFile): List<Entry> {
        val size = raf.length()
        // 22 bytes is the size of an end-of-central-directory record with no comment.
        if (size < 22) throw IOException("not a zip file: only $size bytes")
        // The EOCD is the last 22 bytes plus at most 64 KiB of comment.
        val tailLen = minOf(size, 22L + 65535).toInt()
        val tail = ByteArray(tailLen)
        raf.seek(size - tailLen)
        raf.readFully(tail)
        var eocd = -1
        // The scan goes backward and accepts a signature only if its comment length reaches
        // exactly to the end of the file. This rejects signature bytes that happen to sit inside a
        // comment.
        for (i in tailLen - 22 downTo 0) {
            if (u32(tail, i) == SIG_EOCD.toLong() && u16(tail, i + 20) == tailLen - i - 22) {
                eocd = i
                break
            }
        }
        if (eocd < 0) throw IOException("not a zip file: no end-of-central-directory record")
        // Total entries is read at offset 10, central directory size at 12 and its offset at 16 of
        // the end record.
        val total = u16(tail, eocd + 10)
        val cdSize = u32(tail, eocd + 12)
        val cdOffset = u32(tail, eocd + 16)
        // These all-ones values mean the real numbers live in zip64 records, which are not parsed.
        if (total == 0xffff || cdSize == 0xffffffffL || cdOffset == 0xffffffffL) {
            throw IOException("zip64 archives are not supported")
        }
        if (cdOffset + cdSize > size || cdSize > Int.MAX_VALUE) {
            throw IOException("corrupt zip: central directory out of range")
        }

        val cd = ByteArray(cdSize.toInt())
        raf.seek(cdOffset)
        raf.readFully(cd)

        // Entries come out in central directory order, which need not be file order.
        val entries = ArrayList<Entry>(total)
        var p = 0
        repeat(total) { i ->
            if (p + 46 > cd.size || u32(cd, p) != SIG_CDH.toLong()) {
                throw IOException("corrupt zip: bad central directory record $i")
            }
            val nameLen = u16(cd, p + 28)
            val extraLen = u16(cd, p + 30)
            val commentLen = u16(cd, p + 32)
            // The extra field and the comment are skipped and not kept.
            val recordLen = 46 + nameLen + extraLen + commentLen
            if (p + recordLen > cd.size) {
                throw IOException("corrupt zip: truncated central directory record $i")
            }
            val nameBytes = cd.copyOfRange(p + 46, p + 46 + nameLen)
            entries.add(
                Entry(
                    name = String(nameBytes, Charsets.UTF_8),
                    nameBytes = nameBytes,
                    versionMadeBy = u16(cd, p + 4),
                    flags = u16(cd, p + 8),
                    method = u16(cd, p + 10),
                    time = u16(cd, p + 12),
                    date = u16(cd, p + 14),
                    crc = u32(cd, p + 16),
                    compressedSize = u32(cd, p + 20),
                    size = u32(cd, p + 24),
                    internalAttrs = u16(cd, p + 36),
                    externalAttrs = u32(cd, p + 38),
                    headerOffset = u32(cd, p + 42),
                ),
            )
            p += recordLen
        }
        return entries
    }

    /** Offset of the first data byte, taken from the local header itself. */
    fun dataOffset(raf: RandomAccessFile, e: Entry): Long {
        // A local header has 30 fixed bytes, with the name length at 26 and the extra length at
        // 28.
        val head = ByteArray(30)
        raf.seek(e.headerOffset)
        raf.readFully(head)
        if (u32(head, 0) != SIG_LFH.toLong()) {
            throw IOException("corrupt zip: bad local header for ${e.name}")
        }
        // The local extra can differ from the central one (alignment padding is only local), so
        // the local lengths decide. A header at 100 with a 19-byte name and 6-byte extra gives
        // 155.
        return e.headerOffset + 30 + u16(head, 26) + u16(head, 28)
    }

    /** Reads and inflates one entry, checking it against its size and CRC. */
    fun readEntry(raf: RandomAccessFile, e: Entry): ByteArray {
        // The limit is on the uncompressed size, 64 MiB.
        if (e.size > 64 * 1024 * 1024) {
            throw IOException("${e.name} is too large to read into memory")
        }
        // compressedSize bytes are read from the data offset. For a stored entry they are returned
        // directly.
        val packed = ByteArray(e.compressedSize.toInt())
        raf.seek(dataOffset(raf, e))
        raf.readFully(packed)
        val data = when (e.method) {
            METHOD_STORED -> packed
            METHOD_DEFLATED -> {
                val out = ByteArray(e.size.toInt())
                // nowrap = true expects the raw deflate stream that zip entries carry, with no
                // zlib header.
                val inflater = Inflater(true)
                try {
                    inflater.setInput(packed)
                    var done = 0
                    while (done < out.size) {
                        val n = inflater.inflate(out, done, out.size - done)
                        // When inflate yields nothing and the stream has ended, has run out of
                        // input or needs a dictionary, no further call can help. Without this
                        // break the loop would never end.
                        if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
                            break
                        }
                        done += n
                    }
                    // Output shorter than the recorded size is treated as corruption.
                    if (done != out.size) {
                        throw IOException("corrupt zip: ${e.name} inflated to $done of ${out.size} bytes")
                    }
                } finally {
                    // Frees the inflater's native memory, even when an exception is thrown.
                    inflater.end()
                }
                out
            }
            else -> throw IOException("unsupported compression method ${e.method} for ${e.name}")
        }
        // The CRC is computed over the uncompressed bytes and compared with the central directory
        // value, for stored entries too.
        val crc = CRC32()
        crc.update(data)
        if (crc.value != e.crc) throw IOException("corrupt zip: crc mismatch for ${e.name}")
        return data
    }

    // --- writing -----------------------------------------------------------

    /** Byte boundary an entry's data has to begin on. */
    fun alignmentFor(name: String, stored: Boolean): Int = when {
        // Deflated entries need no boundary. A stored lib/arm64-v8a/libx.so gives 16384, a stored
        // lib/notes.txt gives 4, and a deflated .so gives 1.
        !stored -> 1
        name.startsWith("lib/") && name.endsWith(".so") -> SO_ALIGNMENT
        else -> STORED_ALIGNMENT
    }

    /**
     * Writes [source] to [target] with the entries named in [replacements]
     * swapped or added, and the ones [drop] accepts left out. Existing bytes
     * are copied verbatim.
     */
    fun repack(
        source: File,
        target: File,
        replacements: List<NewEntry>,
        drop: (String) -> Boolean,
    ): RepackStats {
        // LinkedHashMap keeps the order of replacements for the entries appended at the end. A
        // later entry with the same name overrides an earlier one.
        val pending = LinkedHashMap<String, NewEntry>()
        for (r in replacements) pending[r.name] = r
        RandomAccessFile(source, "r").use { raf ->
            // Copied in local-header order, so the payload reads only seek forward.
            val entries = readEntries(raf).sortedBy { it.headerOffset }
            val seen = HashSet<String>()
            var copied = 0
            var dropped = 0
            var added = 0

            Writer(BufferedOutputStream(FileOutputStream(target), BUFFER)).use { writer ->
                val buf = ByteArray(BUFFER)
                for (e in entries) {
                    // A name seen twice aborts, because pending would already have been used up
                    // for the first one.
                    if (!seen.add(e.name)) {
                        throw IOException("the template APK has a duplicate entry: ${e.name}")
                    }
                    // A replacement wins over drop: a replaced name is written with the new bytes
                    // even if drop accepts it.
                    val replacement = pending.remove(e.name)
                    if (replacement != null) {
                        writer.add(replacement)
                        added++
                        continue
                    }
                    if (drop(e.name)) {
                        dropped++
                        continue
                    }
                    // These checks run only for copied entries, because replaced or dropped
                    // template entries are never read.
                    if (e.flags and FLAG_ENCRYPTED != 0) {
                        throw IOException("encrypted entry in the template APK: ${e.name}")
                    }
                    if (e.method != METHOD_STORED && e.method != METHOD_DEFLATED) {
                        throw IOException("unsupported compression method ${e.method} for ${e.name}")
                    }
                    if (e.stored && e.size != e.compressedSize) {
                        throw IOException("corrupt zip: stored entry ${e.name} has two sizes")
                    }
                    // The start comes from the local header, which may carry a different extra
                    // field than the central record.
                    val start = dataOffset(raf, e)
                    var remaining = e.compressedSize
                    if (start + remaining > raf.length()) {
                        throw IOException("corrupt zip: ${e.name} runs past the end of the file")
                    }
                    // The sizes are known, so no data descriptor follows.
                    writer.begin(
                        nameBytes = e.nameBytes,
                        flags = e.flags and FLAG_DATA_DESCRIPTOR.inv(),
                        method = e.method,
                        time = e.time,
                        date = e.date,
                        crc = e.crc,
                        compressedSize = e.compressedSize,
                        size = e.size,
                        versionMadeBy = e.versionMadeBy,
                        internalAttrs = e.internalAttrs,
                        externalAttrs = e.externalAttrs,
                        alignment = alignmentFor(e.name, e.stored),
                    )
                    // dataOffset left the file pointer just past the local header's fixed part, so
                    // the data start has to be sought again.
                    raf.seek(start)
                    while (remaining > 0) {
                        // read may return fewer bytes than asked for. The loop counts down
                        // remaining until the whole compressed payload is copied.
                        val n = raf.read(buf, 0, minOf(remaining, BUFFER.toLong()).toInt())
                        if (n < 0) throw IOException("unexpected end of the template APK inside ${e.name}")
                        writer.write(buf, 0, n)
                        remaining -= n
                    }
                    copied++
                }

                // Replacement names not found in the template are appended in list order, for
                // example SPEC_ENTRY when the template lacks it.
                for (r in pending.values) {
                    writer.add(r)
                    added++
                }
                // finish must come before close. It writes the central directory that makes the
                // file readable.
                writer.finish()
            }
            // The length is taken after use has closed and flushed the writer.
            return RepackStats(copied, dropped, added, target.length())
        }
    }

    /**
     * Per-entry fields that finish needs. headerOffset is the writer position when begin started
     * that entry.
     */
    private class Central(
        val nameBytes: ByteArray,
        val flags: Int,
        val method: Int,
        val time: Int,
        val date: Int,
        val crc: Long,
        val compressedSize: Long,
        val size: Long,
        val versionMadeBy: Int,
        val internalAttrs: Int,
        val externalAttrs: Long,
        val headerOffset: Long,
    )

    /**
     * pos counts every byte written. All output must go through write so that header offsets and
     * alignment padding stay correct.
     */
    private class Writer(private val out: OutputStream) : AutoCloseable {
        private var pos = 0L
        private val central = ArrayList<Central>()

        fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            pos += len
        }

        /** Writes a local header; the entry's data follows through [write]. */
        fun begin(
            nameBytes: ByteArray,
            flags: Int,
            method: Int,
            time: Int,
            date: Int,
            crc: Long,
            compressedSize: Long,
            size: Long,
            versionMadeBy: Int,
            internalAttrs: Int,
            externalAttrs: Long,
            alignment: Int,
        ) {
            // The name length is a 16-bit field in both headers.
            if (nameBytes.size > 0xffff) throw IOException("entry name too long")

            // Entries with alignment 1 get no extra field, so their data directly follows the
            // name.
            var extra = EMPTY
            if (alignment > 1) {
                // Padding in the alignment extra puts the data on the boundary.
                val dataStart = pos + 30 + nameBytes.size + 6
                // pos 1000 with a 30-byte name gives dataStart 1066. At alignment 4, 1066 % 4 = 2,
                // so pad is 2 and the data begins at 1068.
                val pad = ((alignment - dataStart % alignment) % alignment).toInt()
                extra = ByteArray(6 + pad)
                put16(extra, 0, EXTRA_ALIGNMENT_ID)
                // The length field covers the 2-byte alignment value plus the padding. The padding
                // bytes are zero, as a new ByteArray is.
                put16(extra, 2, 2 + pad)
                put16(extra, 4, alignment)
            }

            // The offset must fit the 32-bit header offset field, and it is checked before the
            // entry is recorded.
            if (pos > 0xfffffffeL) throw IOException("the APK would exceed 4 GB")
            // pos is recorded before the header is written, so it is this entry's local header
            // offset.
            central.add(
                Central(
                    nameBytes, flags, method, time, date, crc, compressedSize, size,
                    versionMadeBy, internalAttrs, externalAttrs, pos,
                ),
            )

            val h = ByteArray(30)
            put32(h, 0, SIG_LFH.toLong())
            // Version needed: 1.0 for stored entries, 2.0 for deflated ones.
            put16(h, 4, if (method == METHOD_STORED) 10 else 20)
            put16(h, 6, flags)
            put16(h, 8, method)
            put16(h, 10, time)
            put16(h, 12, date)
            // The CRC and sizes go into the local header up front, which is why repack can clear
            // the data-descriptor flag.
            put32(h, 14, crc)
            put32(h, 18, compressedSize)
            put32(h, 22, size)
            put16(h, 26, nameBytes.size)
            put16(h, 28, extra.size)
            write(h, 0, h.size)
            write(nameBytes, 0, nameBytes.size)
            // After this the caller must write exactly compressedSize bytes through write; begin
            // does not check that.
            write(extra, 0, extra.size)
        }

        fun add(e: NewEntry) {
            // The CRC is taken over the uncompressed data, as the zip format requires.
            val crc = CRC32()
            crc.update(e.data)
            val name = e.name.toByteArray(Charsets.UTF_8)
            val packed = if (e.compress) deflate(e.data) else null
            // A 100-byte input that deflates to 120 bytes is stored. compress = false is always
            // stored.
            val useDeflate = packed != null && packed.size < e.data.size
            // payload is what lands in the file, and its size becomes compressedSize.
            val payload = if (useDeflate) packed!! else e.data
            begin(
                nameBytes = name,
                // UTF-8 name flag.
                flags = FLAG_UTF8,
                method = if (useDeflate) METHOD_DEFLATED else METHOD_STORED,
                time = DOS_TIME,
                date = DOS_DATE,
                crc = crc.value,
                compressedSize = payload.size.toLong(),
                size = e.data.size.toLong(),
                versionMadeBy = 20,
                internalAttrs = 0,
                externalAttrs = 0,
                alignment = alignmentFor(e.name, !useDeflate),
            )
            // The payload immediately follows the header and padding that begin wrote.
            write(payload, 0, payload.size)
        }

        fun finish() {
            val cdOffset = pos
            // The count must fit the 16-bit field. 0xffff itself is excluded because readEntries
            // treats it as a zip64 marker.
            if (central.size >= 0xffff) {
                throw IOException("too many entries for a plain zip: ${central.size}")
            }
            for (c in central) {
                val h = ByteArray(46)
                put32(h, 0, SIG_CDH.toLong())
                put16(h, 4, c.versionMadeBy)
                // Version needed matches the local header's choice.
                put16(h, 6, if (c.method == METHOD_STORED) 10 else 20)
                put16(h, 8, c.flags)
                put16(h, 10, c.method)
                put16(h, 12, c.time)
                put16(h, 14, c.date)
                put32(h, 16, c.crc)
                put32(h, 20, c.compressedSize)
                put32(h, 24, c.size)
                // The extra, comment, disk and internal-start fields stay zero from the new array.
                put16(h, 28, c.nameBytes.size)
                // No extra: alignment belongs to the local header only.
                put16(h, 36, c.internalAttrs)
                put32(h, 38, c.externalAttrs)
                put32(h, 42, c.headerOffset)
                write(h, 0, h.size)
                write(c.nameBytes, 0, c.nameBytes.size)
            }
            val cdSize = pos - cdOffset
            // The central directory offset must fit the 32-bit field in the end record.
            if (cdOffset > 0xfffffffeL) throw IOException("the APK would exceed 4 GB")

            val eocd = ByteArray(22)
            put32(eocd, 0, SIG_EOCD.toLong())
            // Entries on this disk and total entries are equal. Disk numbers and comment length
            // stay zero, which matches readEntries' check that the comment reaches the end of the
            // file.
            put16(eocd, 8, central.size)
            put16(eocd, 10, central.size)
            put32(eocd, 12, cdSize)
            put32(eocd, 16, cdOffset)
            write(eocd, 0, eocd.size)
            // Only flushes; the stream is closed by close() through use.
            out.flush()
        }

        override fun close() = out.close()
    }

    private fun deflate(data: ByteArray): ByteArray {
        // Raw deflate (nowrap = true), matching Inflater(true) in readEntry and the zip entry
        // format.
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        try {
            deflater.setInput(data)
            deflater.finish()
            // Starting capacity is only a guess, and the stream grows as needed.
            val out = ByteArrayOutputStream(data.size / 2 + 64)
            val buf = ByteArray(8192)
            while (!deflater.finished()) {
                // Each deflate call returns the number of bytes produced. The loop ends when the
                // deflater reports the stream finished.
                out.write(buf, 0, deflater.deflate(buf))
            }
            return out.toByteArray()
        } finally {
            deflater.end()
        }
    }

    /** Entries whose data does not sit on the boundary alignmentFor asks for. */
    fun misaligned(apk: File): List<String> {
        // The same alignmentFor rule is applied to the methods actually written, with offsets
        // taken from the local headers.
        val bad = ArrayList<String>()
        RandomAccessFile(apk, "r").use { raf ->
            for (e in readEntries(raf)) {
                val boundary = alignmentFor(e.name, e.stored)
                // Deflated entries have no boundary to check.
                if (boundary == 1) continue
                val offset = dataOffset(raf, e)
                if (offset % boundary != 0L) {
                    bad.add("${e.name} at $offset (needs $boundary)")
                }
            }
        }
        return bad
    }

    /** Signs with the v2 and v3 schemes only. */
    fun sign(
        input: File,
        output: File,
        key: PrivateKey,
        certificate: X509Certificate,
        minSdk: Int,
    ) {
        // One signer with a single certificate. "wheeel" is the signer's name in the config.
        val signer = ApkSigner.SignerConfig.Builder("wheeel", key, listOf(certificate)).build()
        ApkSigner.Builder(listOf(signer))
            .setInputApk(input)
            .setOutputApk(output)
            .setMinSdkVersion(minSdk)
            .setV1SigningEnabled(false)
            .setV2SigningEnabled(true)
            .setV3SigningEnabled(true)
            .setV4SigningEnabled(false)
            .setLibraryPageAlignmentBytes(SO_ALIGNMENT)
            .setCreatedBy("wheeel")
            .build()
            .sign()
    }

    /**
     * Throws IOException unless the APK verifies with both v2 and v3 and has exactly the expected
     * signer.
     */
    fun verifySignature(apk: File, expected: X509Certificate, minSdk: Int) {
        // Checking starts at minSdk, the same value given to sign.
        val result = ApkVerifier.Builder(apk)
            .setMinCheckedPlatformVersion(minSdk)
            .build()
            .verify()
        if (!result.isVerified) {
            // Gathers the top-level errors and each v2 and v3 signer's errors for the message.
            val detail = buildList {
                for (err in result.errors) add(err.toString())
                for (signer in result.v2SchemeSigners) for (err in signer.errors) add("v2: $err")
                for (signer in result.v3SchemeSigners) for (err in signer.errors) add("v3: $err")
            }
            throw IOException(
                "signature does not verify: ${if (detail.isEmpty()) "no detail" else detail.joinToString("; ")}",
            )
        }
        if (!result.isVerifiedUsingV2Scheme) throw IOException("the v2 signature is missing")
        if (!result.isVerifiedUsingV3Scheme) throw IOException("the v3 signature is missing")
        val certs = result.signerCertificates
        // Exactly one signer certificate is accepted, and its DER encoding must equal that of
        // expected.
        if (certs.size != 1 || !certs[0].encoded.contentEquals(expected.encoded)) {
            throw IOException("the APK is signed by an unexpected certificate")
        }
    }

    // --- certificate -------------------------------------------------------

    /**
     * A self-signed certificate from [pair], built directly as DER.
     */
    fun selfSigned(
        pair: KeyPair,
        commonName: String,
        notBefore: Date,
        notAfter: Date,
    ): X509Certificate {
        // AlgorithmIdentifier as a SEQUENCE of OID and NULL. It appears in both the TBS part and
        // the outer certificate.
        val sigAlg = der(
            0x30,
            oid(1, 2, 840, 113549, 1, 1, 11) + // sha256WithRSAEncryption
                der(0x05, EMPTY),
        )
        // Name with a single RDN holding CN as a UTF8String (tag 0x0c). The same bytes are used as
        // issuer and subject.
        val name = der(
            0x30,
            der(
                0x31,
                der(
                    0x30,
                    oid(2, 5, 4, 3) + der(0x0c, commonName.toByteArray(Charsets.UTF_8)),
                ),
            ),
        )

        // TBSCertificate fields in X.509 order: version, serial, algorithm, issuer, validity,
        // subject, public key. There are no extensions.
        val tbs = der(
            0x30,
            der(0xa0, der(0x02, byteArrayOf(0x02))) + // version: v3
                der(0x02, BigInteger.ONE.toByteArray()) + // serial: 1
                sigAlg +
                name +
                der(0x30, time(notBefore) + time(notAfter)) +
                name +
                pair.public.encoded, // SubjectPublicKeyInfo, DER as stored
        )
        // SHA256withRSA, so the pair has to be an RSA key; initSign rejects other key types.
        val sig = Signature.getInstance("SHA256withRSA").run {
            initSign(pair.private)
            update(tbs)
            sign()
        }
        // The signature goes in a BIT STRING whose first byte, 0, counts the unused bits.
        val cert = der(
            0x30,
            tbs + sigAlg + der(0x03, byteArrayOf(0x00) + sig),
        )
        // Parsed back and verified against the key.
        val parsed = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(cert)) as X509Certificate
        // verify throws if the signature does not check against the public key, so no unverified
        // certificate is returned.
        parsed.verify(pair.public)
        return parsed
    }

    private fun time(d: Date): ByteArray {
        // Formatted in UTC with a US locale, so the digits are ASCII.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // String comparison on the four-digit year. "20491231235959Z" is below "2050" and becomes
        // UTCTime "491231235959Z", while 2050 and later keep four digits as GeneralizedTime.
        val s = fmt.format(d)
        // RFC 5280: UTCTime up to 2049, GeneralizedTime from 2050.
        return if (s < "2050") der(0x17, s.substring(2).toByteArray(Charsets.US_ASCII))
        else der(0x18, s.toByteArray(Charsets.US_ASCII))
    }

    // --- shared helpers ----------------------------------------------------

    fun sha256Hex(data: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(data))

    /**
     * Hashes the file in 64 KiB chunks, so large files are never held in memory.
     */
    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(BUFFER)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return hex(digest.digest())
    }

    /**
     * Lowercase, two characters per byte, so 0xAB becomes "ab".
     */
    fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) {
            val v = b.toInt() and 0xff
            append("0123456789abcdef"[v ushr 4])
            append("0123456789abcdef"[v and 0x0f])
        }
    }

    /**
     * Little-endian 16-bit read, masking so bytes above 0x7f do not sign-extend.
     */
    private fun u16(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)

    /**
     * Assembled in a Long, so 0xffffffff stays 4294967295 instead of turning negative.
     */
    private fun u32(b: ByteArray, o: Int): Long =
        (u16(b, o).toLong() and 0xffff) or ((u16(b, o + 2).toLong() and 0xffff) shl 16)

    /**
     * Low byte first. Bits above 16 are dropped.
     */
    private fun put16(b: ByteArray, o: Int, v: Int) {
        b[o] = v.toByte()
        b[o + 1] = (v ushr 8).toByte()
    }

    /**
     * Writes the low 16 bits, then the high 16, both little-endian.
     */
    private fun put32(b: ByteArray, o: Int, v: Long) {
        put16(b, o, (v and 0xffff).toInt())
        put16(b, o + 2, ((v ushr 16) and 0xffff).toInt())
    }

    private fun oid(vararg arcs: Int): ByteArray {
        val body = ByteArrayOutputStream()
        // The first two arcs share one byte as 40*a+b, so 1.2 becomes 42.
        body.write(arcs[0] * 40 + arcs[1])
        for (i in 2 until arcs.size) {
            val bytes = ArrayList<Int>()
            var rest = arcs[i]
            // Later arcs are base-128 with the high bit set on every byte but the last, built low
            // part first and reversed on output. 840 becomes 0x86 0x48.
            bytes.add(rest and 0x7f)
            rest = rest ushr 7
            while (rest > 0) {
                bytes.add((rest and 0x7f) or 0x80)
                rest = rest ushr 7
            }
            for (j in bytes.asReversed()) body.write(j)
        }
        return der(0x06, body.toByteArray())
    }

    /**
     * DER definite length: short form below 128, otherwise 0x81, 0x82 or 0x83 followed by the
     * length bytes. A length of 300 becomes 0x82 0x01 0x2C.
     */
    private fun der(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(content.size + 6)
        out.write(tag)
        val n = content.size
        when {
            n < 0x80 -> out.write(n)
            n < 0x100 -> { out.write(0x81); out.write(n) }
            n < 0x10000 -> { out.write(0x82); out.write(n ushr 8); out.write(n and 0xff) }
            else -> { out.write(0x83); out.write(n ushr 16); out.write((n ushr 8) and 0xff); out.write(n and 0xff) }
        }
        out.write(content, 0, n)
        return out.toByteArray()
    }

    /**
     * Shared zero-length array used for "no extra field" and for the NULL parameter.
     */
    private val EMPTY = ByteArray(0)
}
