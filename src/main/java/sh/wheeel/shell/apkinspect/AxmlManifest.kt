/*
 * Pulls deep-link evidence out of a binary Android manifest. evidence checks the file header,
 * decodes the string pool into a Pool, loads the resource-ID map, then steps through the chunks
 * after the 8-byte header in order, handing each start-element chunk to collectTag. collectTag
 * resolves attribute names and values through Pool.str, falling back to RES_ATTR by resource ID,
 * and adds "redirect …" and "meta-data …" lines to one insertion-ordered set, so repeats collapse
 * and order follows the manifest. Any exception while parsing yields an empty list.
 */
package sh.wheeel.shell.apkinspect

import java.util.LinkedHashSet
import kotlin.text.Charsets

/**
 * Minimal binary-AndroidManifest.xml reader — just enough to pull deep-link
 * evidence (custom-scheme data tags, short <meta-data> values). The
 * AndroidManifest.xml inside an APK is an AXML chunk stream: a file header, a
 * string pool of tag/attribute names + values, then the tree chunk itself. The
 * string pool is decoded properly rather than scanned as raw bytes.
 */
object AxmlManifest {

    fun evidence(b: ByteArray): List<String> {
        return try {
            // Requires room for the 8-byte file header and a first chunk type of 0x0003.
            if (b.size < 8 || u16(b, 0) != 0x0003) return emptyList()
            val pool = readStringPool(b) ?: return emptyList()
            val resMap = readResourceMap(b)
            val out = LinkedHashSet<String>()
            var off = 8
            while (off + 8 <= b.size) {
                val type = u16(b, off)
                val size = u32(b, off + 4)
                // A size of zero would never advance off, and sizes of 2^31 or more read back
                // negative from u32, so both stop the walk, as does a chunk running past the
                // buffer.
                if (size <= 0 || off + size > b.size) break
                if (type == CHUNK_XML_START_ELEMENT) collectTag(b, off, pool, resMap, out)
                off += size
            }
            out.toList()
        } catch (_: Exception) {
            emptyList() // malformed manifest — no evidence rather than a crash
        }
    }

    /** Attribute names by resource ID, used when an attribute's string-pool name
     *  is empty: the name index is mapped to an ID through the resource map.
     *  Unknown IDs leave the name empty. */
    private val RES_ATTR = mapOf(
        android.R.attr.name to "name", android.R.attr.value to "value",
        android.R.attr.scheme to "scheme", android.R.attr.host to "host",
        android.R.attr.port to "port", android.R.attr.path to "path",
        android.R.attr.pathPrefix to "pathPrefix", android.R.attr.pathPattern to "pathPattern"
    )

    /** Walk the XML_RESOURCE_MAP chunk (after the string pool) to recover the
     *  attribute-name IDs for the string-pool name indices. */
    private fun readResourceMap(b: ByteArray): IntArray {
        var off = 8
        while (off + 8 <= b.size) {
            val type = u16(b, off)
            val size = u32(b, off + 4)
            if (size <= 0 || off + size > b.size) return IntArray(0)
            if (type == 0x0180) {
                // The chunk holds one 4-byte ID per entry after its 8-byte header, so a size of 40
                // gives 8 IDs; entry i belongs to string-pool index i.
                val n = (size - 8) / 4
                return IntArray(n) { u32(b, off + 8 + it * 4) }
            }
            off += size
        }
        return IntArray(0)
    }

    /**
     * offsets are relative to dataStart, and bytes is the whole manifest, not just the pool.
     */
    private class Pool(val count: Int, val offsets: IntArray, val dataStart: Int, val utf8: Boolean,
                       val bytes: ByteArray) {
        fun str(i: Int): String {
            if (i < 0 || i >= count) return ""
            val p = dataStart + offsets[i]
            if (p < 0 || p >= bytes.size) return ""
            return try {
                if (utf8) {
                    // A UTF-8 entry starts with two lengths, the UTF-16 char count and then the
                    // byte count, each 1 or 2 bytes; only the byte count is used.
                    var q = p + lenSkip(bytes, p)               // utf16 char count, skip
                    val blen = lenVal(bytes, q)
                    q += lenSize(bytes, q)
                    String(bytes, q, blen.coerceAtMost(bytes.size - q), Charsets.UTF_8)
                } else {
                    var q = p
                    var lenChars = u16(bytes, q); q += 2
                    // With the top bit set, the length spans two u16 words: 0x8001 followed by
                    // 0x0002 gives (1 shl 16) or 2 = 65538 chars, read as 131076 bytes.
                    if (lenChars and 0x8000 != 0) {            // extended 32-bit length
                        lenChars = ((lenChars and 0x7FFF) shl 16) or u16(bytes, q); q += 2
                    }
                    String(bytes, q, (lenChars * 2).coerceAtMost(bytes.size - q), Charsets.UTF_16LE)
                }
            } catch (_: Exception) { "" }
        }
        /**
         * With the high bit set, two bytes form the length: 0x85 0x10 gives (0x05 shl 8) or 0x10 =
         * 1296.
         */
        private fun lenVal(b: ByteArray, p: Int): Int {        // UTF-8 length (1 or 2 byte)
            val x = b[p].toInt() and 0xFF
            return if (x and 0x80 != 0) ((x and 0x7F) shl 8) or (b[p + 1].toInt() and 0xFF) else x
        }
        private fun lenSize(b: ByteArray, p: Int) = if (b[p].toInt() and 0x80 != 0) 2 else 1
        private fun lenSkip(b: ByteArray, p: Int) = lenSize(b, p)
    }

    private fun readStringPool(b: ByteArray): Pool? {
        var off = 8
        while (off + 8 <= b.size) {
            val type = u16(b, off); val size = u32(b, off + 4)
            if (size <= 0 || off + size > b.size) return null
            if (type == 0x0001) {
                // Read relative to the chunk start: string count at +8, flags at +16, string-data
                // offset at +20; the offset table begins at +28.
                val count = u32(b, off + 8)
                val flags = u32(b, off + 16)
                val strStart = u32(b, off + 20)
                val offs = IntArray(count)
                var p = off + 28
                for (i in 0 until count) {
                    if (p + 4 > b.size) return null
                    offs[i] = u32(b, p); p += 4
                }
                // Flag 0x100 marks the pool as UTF-8; otherwise strings are read as UTF-16LE.
                return Pool(count, offs, off + strStart, (flags and 0x100) != 0, b)
            }
            off += size
        }
        return null
    }

    private val DATA_ATTRS = setOf("scheme", "host", "port", "path", "pathPrefix", "pathPattern")

    private fun collectTag(b: ByteArray, off: Int, pool: Pool, resMap: IntArray, out: LinkedHashSet<String>) {
        // Tag-name index at +20; attribute start at +24 is relative to +16; attribute count at
        // +28. Each attribute is 20 bytes, with its type byte at +15 and data at +16.
        val tag = pool.str(u32(b, off + 20))
        val attrStart = u16(b, off + 24)
        val attrCount = u16(b, off + 28)
        val a0 = off + 16 + attrStart
        val data = HashMap<String, String>()
        var metaName = ""; var metaValue = ""
        for (k in 0 until attrCount) {
            val a = a0 + k * 20
            if (a + 20 > b.size) break
            val nameIdx = u32(b, a + 4)
            var aname = pool.str(nameIdx)
            // An empty pool name is resolved via the resource map into RES_ATTR; indices outside
            // the map use -1, which is not a key there.
            if (aname.isEmpty()) aname = RES_ATTR[if (nameIdx in resMap.indices) resMap[nameIdx] else -1] ?: ""
            val rawValue = u32(b, a + 8)
            val dtype = b[a + 15].toInt() and 0xFF
            val avalue = when {
                // A raw value of -1 means no raw string, so the typed data decides.
                rawValue != -1 -> pool.str(rawValue)   // string attribute → pool
                dtype == 0x03 -> pool.str(u32(b, a + 16)) // TYPE_STRING → resolve index
                else -> u32(b, a + 16).toString()      // int/bool/resource ID
            }
            if (tag == "data" && aname in DATA_ATTRS) data[aname] = avalue
            if (tag == "meta-data") {
                if (aname == "name") metaName = avalue
                if (aname == "value") metaValue = avalue
            }
        }
        if (tag == "data" && data.containsKey("scheme")) {
            val scheme = data["scheme"]; val host = data["host"]
            val pathish = data["path"] ?: data["pathPrefix"] ?: data["pathPattern"] ?: ""
            if (!scheme.isNullOrEmpty() && scheme != "http" && scheme != "https") {
                out.add("redirect " + if (!host.isNullOrEmpty()) "$scheme://$host$pathish" else "$scheme://")
            }
        }
        // Both name and value must be non-empty, and values of 120 or more characters are dropped.
        if (tag == "meta-data" && metaName.isNotEmpty() && metaValue.isNotEmpty() && metaValue.length < 120) {
            out.add("meta-data $metaName = $metaValue")
        }
    }

    private const val CHUNK_XML_START_ELEMENT = 0x0102

    /**
     * Little-endian reads; an index past the array throws, and evidence catches it.
     */
    private fun u16(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    /**
     * The result is a signed Int, so 0xFFFFFFFF reads as -1.
     */
    private fun u32(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)
}
