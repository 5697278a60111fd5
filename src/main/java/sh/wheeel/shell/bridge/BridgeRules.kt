package sh.wheeel.shell.bridge

import android.view.KeyEvent
import java.lang.reflect.Modifier
import kotlin.math.floor

/**
 * The classifiers behind the reflection bridge: the deny list, allow-name
 * matching, and the small argument and result helpers.
 *
 * Deny wins. Among its consequences:
 *
 *  - `sh.wheeel.*` is denied.
 *  - `androidx.*` is denied.
 *  - `java.security.KeyStore` and its subclasses are denied alongside the
 *    `android.security.keystore.*` and `android.security.keystore2.*` packages.
 */
object BridgeRules {

    /** Caps on live handles per capability, on held touch copies, and on array size. */
    const val MAX_HANDLES = 1000
    const val MAX_TOUCHES = 16
    const val MAX_ARRAY = 100_000

    /** Deny patterns are matched against full dotted names. Two forms, decided
     *  solely by the '#' marker: an entry without '#' denies the class; an entry
     *  with '#' denies only the named member / member-glob on that class. */
    val DENY: List<String> = listOf(
        "java.lang.Runtime",
        "java.lang.ProcessBuilder",
        "java.lang.Process+",
        "java.lang.System#load",
        "java.lang.System#loadLibrary",
        "java.lang.System#exit",
        "java.lang.System#setProperty",
        "java.lang.System#setSecurityManager",
        "java.lang.System#set*",
        "java.lang.System#getProperties",
        "java.lang.System#clearProperty",
        "java.lang.ClassLoader+",
        "dalvik.system.*",
        "java.lang.reflect.*", "java.lang.invoke.*",
        "java.lang.Class#forName",
        "java.lang.Class#getDeclared*",
        "java.lang.Class#getMethod*", "java.lang.Class#getConstructor*",
        "java.lang.Class#getField*",
        "java.lang.Class#getEnclosing*",
        "java.lang.Class#getResource*",
        "java.lang.Class#newInstance",
        "java.lang.Class#getClassLoader",
        "java.lang.Thread+#<init>",
        "java.lang.Thread+#start",
        "android.app.ActivityThread",
        "android.provider.Settings\$*#put*",
        "sun.misc.*", "jdk.internal.*", "libcore.*",
        "java.util.ServiceLoader",
        "java.security.KeyStore+",
        "java.security.KeyStoreSpi+",
        "android.security.keystore.*",
        "android.security.keystore2.*",
        "sh.wheeel.*",
        "com.facebook.*", "com.chimeera.*", "com.dorratec.*",
        "com.reactnativecommunity.*", "com.preeternal.*", "com.rnfs.*",
        "com.imagepicker.*", "com.horcrux.*", "com.th3rdwave.*",
        "com.android.apksig.*",
        "androidx.*",
        "com.google.android.gms.*", "com.google.android.play.*",
        "okhttp3.*", "okio.*", "kotlin.reflect.*",
        "android.webkit.*",
        "android.preference.PreferenceManager",
        "android.content.Context+#deleteDatabase",
        "android.content.Context+#openOrCreateDatabase",
        "android.content.Context+#getDatabasePath",
        "android.content.Context+#databaseList",
        "android.content.Context+#getSharedPreferences",
        "android.content.Context+#deleteSharedPreferences",
        "android.content.Context+#move*",
        "android.content.Context+#getDir",
        "android.content.Context+#getDataDir",
        "android.content.Context+#getNoBackupFilesDir",
        "android.content.Context+#getCodeCacheDir",
        "android.content.Context+#getClassLoader",
        "android.content.Context+#getApplicationContext",
        "android.content.Context+#getBaseContext",
        "android.content.Context+#createPackageContext*",
        "android.content.Context+#createContextForSplit",
        "android.content.Context+#createDeviceProtectedStorageContext",
        "android.content.Context+#createCredentialProtectedStorageContext",
        "android.content.Context+#grantUriPermission",
        "android.content.Context+#revokeUriPermission",
        "android.os.ParcelFileDescriptor#fromFd",
        "android.os.ParcelFileDescriptor#adoptFd",
        "android.os.ParcelFileDescriptor#fromSocket",
        "android.os.ParcelFileDescriptor#fromDatagramSocket",
        "java.io.FileDescriptor#<init>",
        "android.system.*",
        "android.content.Intent#parseUri",
        "android.content.Intent#getIntent",
        "android.content.Intent#getIntentOld",
        "android.content.Context+#openFileInput",
        "android.content.Context+#openFileOutput",
        "android.content.Context+#deleteFile",
        "android.content.Context+#fileList",
        "android.content.Context+#getFileStreamPath",
        "android.content.Context+#getFilesDir",
        "android.content.Context+#getCacheDir",
        "android.content.Context+#getExternalFilesDir*",
        "android.content.Context+#getExternalCacheDir*",
        "android.content.Context+#getObbDir*",
    )

    /** Supertypes too general to count: skipped by [allowedObject] and [declarable]. */
    val GENERAL: Set<String> = setOf(
        "java.lang.Object", "java.lang.AutoCloseable", "java.io.Closeable", "java.io.Flushable",
        "java.io.Serializable", "java.lang.Comparable", "java.lang.Runnable", "java.lang.Cloneable",
        "java.lang.Iterable", "java.lang.CharSequence", "java.lang.Appendable", "java.lang.Readable",
        "java.util.EventListener", "android.os.Parcelable",
    )

    /** What an unclaimed callback hands back: for a boolean, the handled flag, but false
     *  whenever a KeyEvent is among the args; zero for other primitives; otherwise null. */
    fun callbackResult(t: Class<*>, handled: Boolean, args: Array<Any?>?): Any? = when {
        // Elvis binds tighter than &&, so this is handled && (no KeyEvent in args, or args null).
        // A KeyEvent callback therefore always reports false, even when handled is true.
        t == Boolean::class.javaPrimitiveType -> handled && args?.none { it is KeyEvent } ?: true
        t == Int::class.javaPrimitiveType -> 0
        t == Long::class.javaPrimitiveType -> 0L
        t == Float::class.javaPrimitiveType -> 0f
        t == Double::class.javaPrimitiveType -> 0.0
        t == Short::class.javaPrimitiveType -> 0.toShort()
        t == Byte::class.javaPrimitiveType -> 0.toByte()
        t == Char::class.javaPrimitiveType -> '\u0000'
        else -> null
    }

    /** Reduce a pasted URL-ish spelling to its load target: trim, strip a leading "url:" then any
     *  "jar:" prefixes (nested allowed), prefixes matched case-insensitively. */
    fun urlSpec(raw: String): String {
        // Trimming at <= ' ' removes control characters as well as spaces.
        var s = raw.trim { it <= ' ' }
        if (s.startsWith("url:", ignoreCase = true)) s = s.substring(4).trim { it <= ' ' }
        // Prefixes are peeled repeatedly, so "URL: jar:JAR:file:/x" reduces to "file:/x".
        while (s.startsWith("jar:", ignoreCase = true)) s = s.substring(4).trim { it <= ' ' }
        return s
    }

    /** Whether a class name is allowed: android.content.Context always; otherwise an exact
     *  entry, a class nested in an entry, or a class directly in the package of a `pkg.*` entry. */
    fun allowedName(allowed: List<String>, name: String): Boolean {
        // Context passes even with an empty allow list.
        if (name == "android.content.Context") return true
        // A name with no dot has an empty package, which only an entry of exactly ".*" could
        // match.
        val pkg = name.substringBeforeLast('.', "")
        // A `pkg.*` entry covers only that exact package. "android.graphics.*" allows
        // "android.graphics.Paint$Style", because '$' is not a dot, but not
        // "android.graphics.drawable.Drawable".
        return allowed.any { a ->
            a == name ||
                name.startsWith("$a$") ||
                (a.endsWith(".*") && pkg == a.dropLast(2))
        }
    }

    /** May an object of this runtime class cross as a polymorphic argument? True when any
     *  of its supertypes (the class itself included) is outside the general set and
     *  allowed by [allowedName]. */
    fun allowedObject(allowed: List<String>, c: Class<*>): Boolean =
        supertypes(c).any { !GENERAL.contains(it.name) && allowedName(allowed, it.name) }

    /** The names a polymorphic object declaration should surface: public supertypes outside
     *  the general set, in [supertypes] order, at most 4, joined with " or "; the class's own
     *  name when none qualifies. */
    fun declarable(c: Class<*>): String {
        // Non-public supertypes are dropped, so the fallback below may name a class that callers
        // cannot declare.
        val qualifying = supertypes(c).filter { Modifier.isPublic(it.modifiers) && !GENERAL.contains(it.name) }
        // At most four names are surfaced, in breadth-first order, so nearer supertypes win.
        val list = qualifying.map { it.name }.distinct().take(4)
        return when {
            list.isEmpty() -> c.name
            else -> list.joinToString(" or ")
        }
    }

    /** The class-level deny tier: a class in the app's own package is denied as
     *  `appPackage.*`; everything else is checked against the deny entries without '#'.
     *  Arrays are judged by their component class. */
    fun classDenied(c: Class<*>, appPackage: String): String? {
        val base = component(c)
        // An empty appPackage skips this tier. Otherwise "com.x.Foo" with appPackage "com.x"
        // reports "com.x.*".
        if (appPackage.isNotEmpty() && base.name.startsWith("$appPackage.")) return "$appPackage.*"
        // The first matching entry is reported, so DENY order decides which pattern a refusal
        // names.
        return DENY.firstOrNull { !it.contains('#') && matchesClass(it, base) }
    }

    /** Does this call touch a denied member? Class-level denial first, then the entries
     *  with '#': the member part matches exactly or, ending in '*', by prefix, and the
     *  class part by [matchesClass]. */
    fun memberDenied(c: Class<*>, member: String, appPackage: String): String? {
        // A denied class refuses every member, reported with the class-level pattern.
        classDenied(c, appPackage)?.let { return it }
        val base = component(c)
        return DENY.firstOrNull { e ->
            val h = e.indexOf('#')
            // Entries without '#' were already judged by classDenied.
            if (h < 0) return@firstOrNull false
            val n = e.substring(h + 1)
            // The match is case-sensitive: "set*" catches setProperty and setOut. Constructors are
            // passed as "<init>".
            val hit = if (n.endsWith("*")) member.startsWith(n.dropLast(1)) else member == n
            // The class part may carry '+' or '$*', so "java.lang.Thread+#start" also catches
            // start on any Thread subclass.
            hit && matchesClass(e.substring(0, h), base)
        }
    }

    /** `pkg.*` matches by package prefix, `Outer$*` any class nested in Outer, and `Name+`
     *  Name or any of its subclasses; a bare name matches exactly. */
    private fun matchesClass(pattern: String, c: Class<*>): Boolean {
        // Unlike allowedName, this prefix also reaches subpackages: "sh.wheeel.*" denies
        // "sh.wheeel.shell.bridge.BridgeRules".
        if (pattern.endsWith(".*")) return c.name.startsWith(pattern.dropLast(1))
        // The nested-glob form matches by prefix the same way `.*` does.
        if (pattern.endsWith("\$*")) return c.name.startsWith(pattern.dropLast(1))
        // Only the superclass chain is walked, never interfaces. "android.content.Context+" covers
        // ContextWrapper and everything below it.
        if (pattern.endsWith("+")) {
            val sup = pattern.dropLast(1)
            return generateSequence(c) { it.superclass }.any { it.name == sup }
        }
        // A bare name does not reach subclasses or nested classes.
        return c.name == pattern
    }

    /** Peel arrays so `Runtime[].class` denies the same as `Runtime.class`. */
    private fun component(c: Class<*>): Class<*> {
        var k = c
        // Multi-dimensional arrays peel fully, so Runtime[][] is judged as Runtime.
        while (k.isArray) k = k.componentType
        return k
    }

    /** Resolve a possibly-dot-path name: `Outer.Inner` → `Outer$Inner`, turning dots into
     *  '$' from the right; throws ClassNotFoundException if no split resolves. */
    @Throws(ClassNotFoundException::class)
    fun resolveClass(name: String, loader: ClassLoader?): Class<*> {
        try {
            // Passing false means no static initializer runs just to look a name up.
            return Class.forName(name, false, loader)
        } catch (e: ClassNotFoundException) {
            var s = name
            // Each attempt builds on the last, converting one more dot from the right.
            // "a.b.Outer.Inner" tries "a.b.Outer$Inner", then "a.b$Outer$Inner", then
            // "a$b$Outer$Inner".
            var dot = s.lastIndexOf('.')
            // A dot at index 0 is never converted.
            while (dot > 0) {
                s = s.substring(0, dot) + "$" + s.substring(dot + 1)
                try {
                    return Class.forName(s, false, loader)
                } catch (e1: ClassNotFoundException) {
                    // Indexes taken from name still fit s, because '.' and '$' have the same
                    // length.
                    dot = name.lastIndexOf('.', dot - 1)
                }
            }
            // The exception carries the name as given, not the last spelling tried.
            throw ClassNotFoundException(name)
        }
    }

    /** Exact integer arg, or null if non-integral / out of the I32/U32 band. */
    fun intArg(d: Double): Int? {
        // NaN, infinities and fractions such as 2.5 are refused; -0.0 gives 0.
        if (d.isNaN() || d.isInfinite() || d != floor(d)) return null
        if (d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) return d.toLong().toInt()
        // The unsigned band wraps: 4294967295.0 gives -1, and 2147483648.0 gives Int.MIN_VALUE.
        if (d >= 0 && d <= 4294967295.0) return d.toLong().toInt()
        return null
    }

    /** Distinct supertypes (classes and interfaces, the class itself first), walked
     *  breadth-first. */
    fun supertypes(c: Class<*>): List<Class<*>> {
        val seen = HashSet<Class<*>>()
        val out = ArrayList<Class<*>>()
        val q = ArrayDeque<Class<*>>()
        q += c
        while (q.isNotEmpty()) {
            val k = q.removeFirst()
            // A type reached twice, such as an interface shared by a class and its superclass, is
            // listed once.
            if (k !in seen && seen.add(k)) {
                out += k
                k.superclass?.let { q += it }
                q += k.interfaces
            }
        }
        return out
    }
}
