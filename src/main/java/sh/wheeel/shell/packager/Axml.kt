package sh.wheeel.shell.packager

import java.io.ByteArrayOutputStream

/**
 * A binary AndroidManifest.xml (AXML) reader and rewriter.
 *
 * [rewrite] changes the package name and the visible label by editing the binary document
 * directly.
 *
 * The editor works on the string pool rather than on the elements. Every string equal to the
 * old package, or starting with the old package followed by a dot, is replaced, so component
 * class names under the package are carried over by the same substitution.
 *
 * The new label is appended to the pool as a fresh string and the label attributes are
 * pointed at it. The pool's UTF-8/UTF-16 flag is carried over from the input. The document
 * and pool sizes are adjusted on the way out.
 *
 * If the `<application>` label cannot be replaced that is an error rather than a warning.
 */
object Axml {

    private const val RES_XML_TYPE = 0x0003
    private const val RES_STRING_POOL_TYPE = 0x0001
    private const val RES_XML_RESOURCE_MAP_TYPE = 0x0180
    private const val RES_XML_START_ELEMENT_TYPE = 0x0102
    private const val RES_XML_END_ELEMENT_TYPE = 0x0103

    private const val SORTED_FLAG = 1 shl 0
    private const val UTF8_FLAG = 1 shl 8
    private const val NO_INDEX = -1
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    private const val POOL_HEADER_SIZE = 28
    private const val ATTR_RECORD_SIZE = 20

    // Res_value data types.
    const val TYPE_STRING = 0x03
    const val TYPE_REFERENCE = 0x01

    /**
     * Replaces the package name, every string under it, and the `android:label` of
     * `<application>`, `<activity>` and `<activity-alias>`. Fails with
     * [IllegalArgumentException] when the manifest does not declare [oldPackage] or has no
     * `<application>` label to replace.
     */
    @JvmStatic
    fun rewrite(manifest: ByteArray, oldPackage: String, newPackage: String, label: String): ByteArray = guarded {
        require(oldPackage.isNotEmpty()) { "AXML: oldPackage is empty" }
        // At least two dot-separated segments are required, each starting with a letter. For
        // example, "a.b" passes and "app" does not.
        require(PACKAGE_ID.matches(newPackage)) { "AXML: \"$newPackage\" is not a valid application id" }

        val doc = parse(manifest)
        val current = packageOf(doc)
        // The rewrite goes ahead only when the manifest's own package equals oldPackage.
        require(current == oldPackage) { "AXML: manifest package is \"$current\", expected \"$oldPackage\"" }

        // The new string table. Strings that are the old package or lie under it are
        // re-encoded under the new one, the rest keep their bytes; no index moves.
        val oldLen = oldPackage.length
        val prefix = "$oldPackage."
        val strings = ArrayList<ByteArray>(doc.pool.raw.size + 1)
        for (i in doc.pool.raw.indices) {
            val s = doc.pool.text[i]
            strings += when {
                s == oldPackage -> encode(newPackage, doc.pool.utf8)
                // The dot in the prefix keeps "com.foo" from matching "com.foobar". For example,
                // "com.foo.Main" becomes the new package plus ".Main".
                s.startsWith(prefix) -> encode(newPackage + s.substring(oldLen), doc.pool.utf8)
                else -> doc.pool.raw[i]
            }
        }
        // The label is appended after the last existing string.
        val labelIndex = strings.size
        strings += encode(label, doc.pool.utf8)

        var labelSet = false
        var applicationFound = false
        // Bytes past the declared document size are dropped. The edits go into this copy and leave
        // the input untouched.
        val out = manifest.copyOf(doc.size)

        for (el in doc.elements) {
            val tag = doc.pool.text[el.name]
            // Elements not in the labelled set keep their attributes as they were.
            if (tag !in LABELLED_ELEMENTS) continue
            if (tag == "application") applicationFound = true

            for (a in 0 until el.attrCount) {
                val p = el.attrStart + a * el.attrSize
                val ns = i32(out, p + 0)
                val nm = i32(out, p + 4)
                if (!isLabel(doc, ns, nm)) continue

                // Whatever the label was, it becomes a plain string pointing at the new one.
                putI32(out, p + 8, labelIndex)
                // A Res_value is always 8 bytes: size, res0, type and data.
                putU16(out, p + 12, 8)    // Res_value.size
                out[p + 14] = 0           // Res_value.res0
                out[p + 15] = TYPE_STRING.toByte()
                putI32(out, p + 16, labelIndex)
                // Only `<application>` must carry a label; activity labels are replaced when
                // present.
                if (tag == "application") labelSet = true
            }
        }

        require(applicationFound) { "AXML: manifest has no <application> element" }
        require(labelSet) { "AXML: <application> has no android:label attribute to replace" }

        assemble(doc, out, strings, doc.pool.utf8)
    }

    /**
     * Drops `<uses-permission>` and `<uses-permission-sdk-23>` elements whose name is not in
     * [keep]. The whole element, start and end chunk, is removed; an element whose name
     * cannot be read is kept.
     */
    @JvmStatic
    fun stripPermissions(manifest: ByteArray, keep: Set<String>): ByteArray = guarded {
        val doc = parse(manifest)
        val out = ByteArrayOutputStream(doc.size)
        // The header and pool are copied unchanged, so strings used only by dropped elements stay
        // in the pool and no index moves.
        out.write(manifest, 0, doc.pool.start + doc.pool.size)

        var at = doc.pool.start + doc.pool.size
        var dropping = false
        while (at < doc.size) {
            val type = u16(manifest, at)
            val headerSize = u16(manifest, at + 2)
            val size = i32(manifest, at + 4)

            var drop = false
            when (type) {
                RES_XML_START_ELEMENT_TYPE -> {
                    val name = i32(manifest, at + headerSize + 4)
                    val tag = doc.pool.text.getOrNull(name)
                    if (tag in PERMISSION_ELEMENTS) {
                        val attrStart = at + headerSize + u16(manifest, at + headerSize + 8)
                        val attrSize = u16(manifest, at + headerSize + 10)
                        val count = u16(manifest, at + headerSize + 12)

                        var permission: String? = null
                        for (i in 0 until count) {
                            val p = attrStart + i * attrSize
                            // Attributes are matched by name text alone. If several are named
                            // "name", the last one wins.
                            if (doc.pool.text.getOrNull(i32(manifest, p + 4)) != "name") continue
                            val raw = i32(manifest, p + 8)
                            // A non-negative raw index is the raw string; otherwise the value must
                            // be a typed string to be read.
                            permission = if (raw >= 0) doc.pool.text.getOrNull(raw)
                            else if (manifest[p + 15].toInt() and 0xFF == TYPE_STRING) {
                                doc.pool.text.getOrNull(i32(manifest, p + 16))
                            } else null
                        }

                        // A permission whose name could not be read stays null and the element is
                        // kept.
                        drop = permission != null && permission !in keep
                        // Only the next end element is dropped along with this start, which is the
                        // matching end when the permission element has no children.
                        dropping = drop
                    }
                }
                // The end tag closes the element that was dropped.
                RES_XML_END_ELEMENT_TYPE -> if (dropping) {
                    drop = true
                    dropping = false
                }
            }

            if (!drop) out.write(manifest, at, size)
            at += size
        }

        val bytes = out.toByteArray()
        // Only the document's total size changes; the pool chunk is written back as it was.
        putI32(bytes, 4, bytes.size)
        bytes
    }

    /** The package declared on the manifest's root element. */
    @JvmStatic
    fun packageName(manifest: ByteArray): String = guarded { packageOf(parse(manifest)) }

    // ---- dump ---------------------------------------------------------------------

    class Attr(
        /** Null for an attribute outside any namespace. */
        val namespace: String?,
        val name: String,
        /** 0 when the pool has no matching resource-map entry. */
        val resourceId: Int,
        val type: Int,
        /** The typed value's data, the string-pool index for string attributes. */
        val data: Int,
        /** The attribute's raw string value, when it is one. */
        val raw: String?,
        /** The resolved value for a string attribute. */
        val string: String?,
    )

    class Element(val name: String, val line: Int, val attrs: List<Attr>) {
        fun attr(name: String): Attr? = attrs.firstOrNull { it.name == name }
    }

    class Dump(val utf8: Boolean, val strings: List<String>, val elements: List<Element>)

    /**
     * Reads out the string pool and every start element, in document order and with
     * attribute names resolved. Only string attributes have their value decoded.
     */
    internal fun dump(axml: ByteArray): Dump = guarded {
        val doc = parse(axml)
        val pool = doc.pool.text

        val els = doc.elements.map { el ->
            val attrs = ArrayList<Attr>(el.attrCount)
            for (a in 0 until el.attrCount) {
                val p = el.attrStart + a * el.attrSize
                val ns = i32(axml, p + 0)
                val name = i32(axml, p + 4)
                val raw = i32(axml, p + 8)
                val type = axml[p + 15].toInt() and 0xFF
                val data = i32(axml, p + 16)

                attrs += Attr(
                    namespace = if (ns == NO_INDEX) null else pool[doc.index(ns)],
                    name = pool[doc.index(name)],
                    resourceId = doc.resourceMap.getOrElse(name) { 0 },
                    type = type,
                    data = data,
                    raw = if (raw == NO_INDEX) null else pool[doc.index(raw)],
                    string = if (type == TYPE_STRING) pool[doc.index(data)] else null,
                )
            }
            Element(pool[el.name], el.line, attrs)
        }
        Dump(doc.pool.utf8, pool.toList(), els)
    }

    /**
     * Re-encodes the pool as UTF-8 or UTF-16 without changing anything else: elements,
     * namespaces and attributes pass through untouched.
     */
    internal fun transcode(axml: ByteArray, utf8: Boolean): ByteArray = guarded {
        val doc = parse(axml)
        // The string count is unchanged, so style offsets still line up, but the sorted flag is
        // cleared by assemble.
        assemble(doc, axml.copyOf(doc.size), doc.pool.text.map { encode(it, utf8) }, utf8)
    }

    private class ElementRef(
        val name: Int,
        val line: Int,
        val attrStart: Int,
        val attrSize: Int,
        val attrCount: Int,
    )

    private class Doc(
        val source: ByteArray,
        val headerSize: Int,
        val size: Int,
        val pool: Pool,
        val resourceMap: IntArray,
        val elements: List<ElementRef>,
    ) {
        /** An index pointing outside the pool is rejected rather than reading past it. */
        fun index(i: Int): Int = i.also {
            require(it in pool.text.indices) { "AXML: string index $it outside the pool (${pool.text.size} strings)" }
        }
    }

    /**
     * Parses and bounds-checks the chunk structure, the string pool and the start elements'
     * attribute tables before any of it is used.
     */
    private fun parse(b: ByteArray): Doc {
        require(b.size >= 8) { "AXML: ${b.size} bytes is too short for a binary XML document" }
        require(u16(b, 0) == RES_XML_TYPE) {
            "AXML: not a binary XML document (chunk type 0x${u16(b, 0).toString(16)}, expected 0x${RES_XML_TYPE.toString(16)})"
        }
        val headerSize = u16(b, 2)
        val size = i32(b, 4)
        require(headerSize >= 8 && size >= headerSize && size <= b.size) {
            "AXML: bad document header (headerSize $headerSize, size $size, have ${b.size} bytes)"
        }
        // The string pool must be the chunk that directly follows the document header.
        require(headerSize + 8 <= size && u16(b, headerSize) == RES_STRING_POOL_TYPE) {
            "AXML: the first chunk is not a string pool"
        }

        val pool = parsePool(b, headerSize, size)

        var resourceMap = IntArray(0)
        val starts = ArrayList<ElementRef>()

        var at = pool.start + pool.size
        while (at < size) {
            require(at + 8 <= size) { "AXML: truncated chunk header at offset $at" }
            val type = u16(b, at)
            val headerSize = u16(b, at + 2)
            val chunkSize = i32(b, at + 4)
            // chunkSize is at least headerSize, which is at least 8, so `at` always advances and
            // the loop ends. A chunk can never run past the document.
            require(headerSize >= 8 && chunkSize >= headerSize && chunkSize <= size - at) {
                "AXML: bad chunk at offset $at (type 0x${type.toString(16)}, headerSize $headerSize, size $chunkSize)"
            }

            when (type) {
                RES_STRING_POOL_TYPE -> throw IllegalArgumentException("AXML: second string pool at offset $at")
                // Entry i of the resource map is the resource id for pool string i. If there is
                // more than one map, the last one wins.
                RES_XML_RESOURCE_MAP_TYPE -> resourceMap = IntArray((chunkSize - headerSize) / 4) {
                    i32(b, at + headerSize + it * 4)
                }
                RES_XML_START_ELEMENT_TYPE -> {
                    val ext = at + headerSize
                    // The line number is read at at+8, so the header needs 16 bytes. The element
                    // extension is read up to ext+13 and takes 20 bytes.
                    require(headerSize >= 16 && chunkSize - headerSize >= ATTR_RECORD_SIZE) {
                        "AXML: start element at offset $at is too small"
                    }
                    val attrStart = u16(b, ext + 8)
                    val attrSize = u16(b, ext + 10)
                    val attrCount = u16(b, ext + 12)
                    // Each attribute record is read up to offset 19, so a record shorter than 20
                    // bytes is rejected.
                    require(attrCount == 0 || attrSize >= ATTR_RECORD_SIZE) {
                        "AXML: attribute size $attrSize at offset $at is smaller than $ATTR_RECORD_SIZE"
                    }
                    // attrStart is relative to the extension, and the product is widened to Long
                    // so it cannot overflow.
                    require(attrStart + attrSize.toLong() * attrCount <= chunkSize - headerSize) {
                        "AXML: attributes of the element at offset $at run past its chunk"
                    }
                    // The line number sits in the node header, right after the chunk header.
                    starts += ElementRef(i32(b, ext + 4), i32(b, at + 8), ext + attrStart, attrSize, attrCount)
                }
            }
            at += chunkSize
        }

        // Every element name is checked here, so later code can index the pool with el.name
        // directly.
        return Doc(b, headerSize, size, pool, resourceMap, starts).also { doc ->
            for (e in doc.elements) doc.index(e.name)
        }
    }

    private fun parsePool(b: ByteArray, start: Int, docSize: Int): Pool {
        require(start + POOL_HEADER_SIZE <= docSize) { "AXML: truncated string pool header" }
        val headerSize = u16(b, start + 2)
        val size = i32(b, start + 4)
        require(headerSize >= POOL_HEADER_SIZE && size >= headerSize && size <= docSize - start) {
            "AXML: bad string pool chunk (headerSize $headerSize, size $size)"
        }

        val stringCount = i32(b, start + 8)
        val styleCount = i32(b, start + 12)
        val flags = i32(b, start + 16)
        val stringsStart = i32(b, start + 20)
        val stylesStart = i32(b, start + 24)
        require(stringCount >= 0 && styleCount >= 0) { "AXML: negative string or style count" }
        // The offset tables are computed in Long, because counts near Int.MAX_VALUE would overflow
        // Int.
        val offsets = headerSize.toLong() + 4L * stringCount + 4L * styleCount
        require(offsets <= size) { "AXML: string pool offset tables run past the chunk" }
        require(stringCount == 0 || stringsStart.toLong() in offsets..size) {
            "AXML: bad stringsStart $stringsStart"
        }
        require(styleCount == 0 || (stylesStart.toLong() in offsets..size && stylesStart >= stringsStart)) {
            "AXML: bad stylesStart $stylesStart"
        }

        val utf8 = flags and UTF8_FLAG != 0
        // The string data ends where the styles begin, or at the end of the chunk when there are
        // no styles.
        val end = start + if (styleCount > 0) stylesStart else size
        val raw = ArrayList<ByteArray>(stringCount)
        val text = ArrayList<String>(stringCount)

        for (i in 0 until stringCount) {
            val off = i32(b, start + headerSize + 4 * i)
            require(off in 0..<(end - start - stringsStart)) { "AXML: string $i starts outside the string data" }
            var p = start + stringsStart + off
            val from = p

            if (utf8) {
                require(p + 2 <= end) { "AXML: string $i is truncated" }
                // Char count, one or two bytes; the byte count below already covers it.
                p += if (b[p].toInt() and 0x80 != 0) 2 else 1

                require(p + 2 <= end) { "AXML: string $i is truncated" }
                var len = b[p++].toInt() and 0xFF
                // A length byte with the high bit set carries 15 bits over two bytes. For example,
                // 0x81 0x2C gives 0x12C, which is 300.
                if (len and 0x80 != 0) len = (len and 0x7F shl 8) or (b[p++].toInt() and 0xFF)

                // +1 for the terminator, which is written but not counted
                require(p + len.toLong() + 1 <= end) { "AXML: string $i runs past the string data" }
                text += decodeUtf8(b, p, len)
                // raw keeps the length prefix and terminator, so an unchanged string can be copied
                // back byte for byte.
                raw += b.copyOfRange(from, p + len + 1)
            } else {
                require(p + 2 <= end) { "AXML: string $i is truncated" }
                var len = u16(b, p)
                p += 2
                if (len and 0x8000 != 0) {
                    require(p + 2 <= end) { "AXML: string $i is truncated" }
                    // A long UTF-16 length is a high word with bit 15 set, followed by the low
                    // word. For example, 0x8000 0x9C40 gives 40000.
                    len = (len and 0x7FFF shl 16) or u16(b, p)
                    p += 2
                }

                val bytes = len.toLong() * 2
                require(p + bytes + 2 <= end) { "AXML: string $i runs past the string data" }
                // The code units are copied as they are, so surrogate pairs pass through without
                // being checked.
                text += String(CharArray(len) { u16(b, p + 2 * it).toChar() })
                raw += b.copyOfRange(from, p + bytes.toInt() + 2)
            }
        }

        return Pool(start, size, headerSize, flags, utf8, raw, text, styleCount, if (styleCount > 0) stylesStart else 0)
    }

    private fun packageOf(doc: Doc): String {
        val pool = doc.pool.text
        val root = doc.elements.firstOrNull() ?: throw IllegalArgumentException("AXML: document has no elements")
        require(pool[root.name] == "manifest") { "AXML: root element is <${pool[root.name]}>, not <manifest>" }

        for (a in 0 until root.attrCount) {
            val p = root.attrStart + a * root.attrSize
            // The package attribute is matched only when it has no namespace.
            if (i32(doc.source, p) == NO_INDEX && pool[doc.index(i32(doc.source, p + 4))] == "package") {
                // A typed string carries its index in the data, otherwise the raw value is used.
                val raw = i32(doc.source, if (doc.source[p + 15].toInt() and 0xFF == TYPE_STRING) p + 16 else p + 8)
                require(raw != NO_INDEX) { "AXML: the package attribute is not a string" }
                return pool[doc.index(raw)]
            }
        }
        throw IllegalArgumentException("AXML: <manifest> has no package attribute")
    }

    // Elements whose `android:label` is replaced; `<application>` must be among them.
    private val LABELLED_ELEMENTS = setOf("application", "activity", "activity-alias")

    private val PACKAGE_ID = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    private val PERMISSION_ELEMENTS = setOf("uses-permission", "uses-permission-sdk-23")

    // Resource id of `android:label`.
    const val ATTR_LABEL = android.R.attr.label

    private fun isLabel(doc: Doc, ns: Int, name: Int): Boolean {
        // When the name has a resource-map entry, the resource id alone decides, whatever the
        // name's text.
        if (name in doc.resourceMap.indices) return doc.resourceMap[name] == ATTR_LABEL
        // No resource-map entry for this name. Fall back to the name, scoped to the
        // android namespace so a `label=` elsewhere is left alone.
        val pool = doc.pool.text
        return ns != NO_INDEX && pool[doc.index(ns)] == ANDROID_NS && pool[doc.index(name)] == "label"
    }

    // ---- reassembly ---------------------------------------------------------------

    /**
     * Writes the rewritten document: header copied through, a new pool emitted from
     * [strings] in the encoding given by [utf8], everything after the pool (the resource
     * map and the element chunks) copied through unchanged.
     *
     * The pool is re-serialised rather than patched because its string offsets cannot be
     * reused once a string has changed length.
     */
    private fun assemble(doc: Doc, body: ByteArray, strings: List<ByteArray>, utf8: Boolean): ByteArray {
        val pool = doc.pool

        // Strings are padded to a 4-byte boundary, for example 13 bytes becomes 16; the padding
        // bytes stay zero because a new ByteArray is zero-filled.
        val stringBytes = strings.sumOf { it.size.toLong() }.let { (it + 3) and 3L.inv() }
        val offsetsSize = pool.headerSize + 4L * strings.size + 4L * pool.styleCount
        val newPoolSize = offsetsSize + stringBytes +
            if (pool.styleCount > 0) ((pool.size - pool.stylesStart) + 3) and 3.inv() else 0
        val tail = doc.size - (pool.start + pool.size)

        // The sizes are summed in Long so an oversized result is rejected rather than wrapping.
        require(doc.headerSize + newPoolSize + tail <= Int.MAX_VALUE) {
            "AXML: rewritten document would be too large"
        }
        val out = ByteArray((doc.headerSize + newPoolSize + tail).toInt())

        // Document header: copied through, with the new total size.
        System.arraycopy(body, 0, out, 0, doc.headerSize)
        putI32(out, 4, out.size)

        var p = doc.headerSize
        System.arraycopy(body, pool.start, out, p, pool.headerSize)
        putI32(out, p + 4, newPoolSize.toInt())
        putI32(out, p + 8, strings.size)
        putI32(out, p + 12, pool.styleCount)
        // The sorted flag is always cleared because replaced and appended strings can break any
        // sort order; the UTF-8 bit is set from utf8, and the other flag bits are kept.
        putI32(out, p + 16, (pool.flags and (SORTED_FLAG or UTF8_FLAG).inv()) or (if (utf8) UTF8_FLAG else 0))
        putI32(out, p + 20, offsetsSize.toInt())
        // Offsets here are relative to the pool chunk's start: strings begin right after the
        // offset tables, and styles begin after the padded strings. The value is 0 when there are
        // no styles.
        putI32(out, p + 24, if (pool.styleCount > 0) (offsetsSize + stringBytes).toInt() else 0)
        p += pool.headerSize

        var o = p + 4 * strings.size + 4 * pool.styleCount
        val stringsStart = o
        for (s in strings) {
            putI32(out, p, o - stringsStart)
            p += 4
            System.arraycopy(s, 0, out, o, s.size)
            o += s.size
        }

        if (pool.styleCount > 0) {
            // Style offsets follow the string offsets and styles follow the strings; both are
            // copied as they were, since nothing here touches a style.
            System.arraycopy(body, pool.start + pool.headerSize + 4 * pool.raw.size, out, p, 4 * pool.styleCount)
            System.arraycopy(body, pool.start + pool.stylesStart, out, stringsStart + stringBytes.toInt(),
                pool.size - pool.stylesStart)
        }

        // Everything after the pool (resource map, element chunks) is copied as is: they
        // reference strings only by index, and no index has moved.
        System.arraycopy(body, pool.start + pool.size, out, doc.headerSize + newPoolSize.toInt(), tail)
        return out
    }

    // ---- string encoding ----------------------------------------------------------

    /** Encodes [s] as a pool entry, UTF-8 or UTF-16 per [utf8], including the terminator. */
    private fun encode(s: String, utf8: Boolean): ByteArray {
        val out = ByteArrayOutputStream(s.length * 2 + 6)
        if (utf8) {
            val bytes = encodeUtf8(s)
            // The two-byte length form holds at most 15 bits. Both the UTF-16 char count and the
            // byte count must fit.
            require(s.length <= 0x7FFF && bytes.size <= 0x7FFF) {
                "AXML: string too long for a UTF-8 pool (${s.length} chars)"
            }
            for (len in intArrayOf(s.length, bytes.size)) {
                // A length above 0x7F is written as two bytes with the high bit set. For example,
                // 300 becomes 0x81 0x2C.
                if (len > 0x7F) out.write(0x80 or (len shr 8))
                out.write(len and 0xFF)
            }
            out.write(bytes)
            out.write(0)            // UTF-8 terminator
        } else {
            // A length above 0x7FFF gets a high word flagged with 0x8000, followed by the low 16
            // bits below. For example, 40000 becomes 0x8000 0x9C40.
            if (s.length > 0x7FFF) {
                val high = 0x8000 or (s.length shr 16)
                out.write(high and 0xFF)
                out.write(high shr 8)
            }
            out.write(s.length and 0xFF)
            out.write((s.length shr 8) and 0xFF)
            for (c in s) {
                out.write(c.code and 0xFF)
                out.write(c.code shr 8)
            }
            out.write(0)            // UTF-16 terminator
            out.write(0)
        }
        return out.toByteArray()
    }

    /** Modified UTF-8: no four-byte sequences and U+0000 as 0xC0 0x80. */
    private fun encodeUtf8(s: String): ByteArray {
        val out = ByteArrayOutputStream(s.length + 8)
        for (c in s) when {
            // U+0000 falls through to the two-byte branch and comes out as 0xC0 0x80. Each
            // surrogate is written on its own as three bytes.
            c.code < 0x80 && c.code != 0 -> out.write(c.code)
            c.code < 0x800 -> {
                out.write(0xC0 or (c.code shr 6))
                out.write(0x80 or (c.code and 0x3F))
            }
            else -> {
                out.write(0xE0 or (c.code shr 12))
                out.write(0x80 or (c.code shr 6 and 0x3F))
                out.write(0x80 or (c.code and 0x3F))
            }
        }
        return out.toByteArray()
    }

    /** Strict: a string-pool byte that is not a valid sequence is an error, not U+FFFD. */
    private fun decodeUtf8(b: ByteArray, start: Int, len: Int): String {
        val out = StringBuilder(len)
        var p = start
        val end = start + len
        fun cont(): Int {
            require(p < end && b[p].toInt() and 0xC0 == 0x80) { "AXML: invalid UTF-8 in the string pool" }
            return b[p++].toInt() and 0x3F
        }
        while (p < end) {
            val b0 = b[p++].toInt() and 0xFF
            when {
                b0 < 0x80 -> out.append(b0.toChar())
                b0 and 0xE0 == 0xC0 -> out.append(((b0 and 0x1F) shl 6 or cont()).toChar())
                b0 and 0xF0 == 0xE0 -> out.append(((b0 and 0x0F) shl 12 or (cont() shl 6) or cont()).toChar())
                // Four-byte sequences are accepted on input and appended as a surrogate pair.
                b0 and 0xF8 == 0xF0 -> {
                    val cp = (b0 and 0x07) shl 18 or (cont() shl 12) or (cont() shl 6) or cont()
                    if (cp !in 0x10000..0x10FFFF) throw IllegalArgumentException("AXML: invalid UTF-8 in the string pool")
                    out.appendCodePoint(cp)
                }
                else -> throw IllegalArgumentException("AXML: invalid UTF-8 in the string pool")
            }
        }
        return out.toString()
    }

    private class Pool(
        val start: Int,
        val size: Int,
        val headerSize: Int,
        val flags: Int,
        val utf8: Boolean,
        val raw: List<ByteArray>,
        val text: List<String>,
        val styleCount: Int,
        val stylesStart: Int,
    )

    /**
     * Unchecked reads past the array surface as index or size exceptions. Both become
     * IllegalArgumentException, so callers handle one type.
     */
    private inline fun <T> guarded(block: () -> T): T {
        try {
            return block()
        } catch (e: IndexOutOfBoundsException) {
            throw IllegalArgumentException("AXML: truncated or malformed document", e)
        } catch (e: NegativeArraySizeException) {
            throw IllegalArgumentException("AXML: truncated or malformed document", e)
        }
    }

    // ---- little-endian primitives -------------------------------------------------

    private fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    /**
     * Little-endian and signed, so 0xFFFFFFFF reads as -1 (NO_INDEX).
     */
    private fun i32(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or
            ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or
            ((b[at + 3].toInt() and 0xFF) shl 24)

    private fun putU16(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte(); b[at + 1] = (v shr 8).toByte()
    }

    private fun putI32(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte(); b[at + 1] = (v shr 8).toByte(); b[at + 2] = (v shr 16).toByte(); b[at + 3] = (v shr 24).toByte()
    }
}
