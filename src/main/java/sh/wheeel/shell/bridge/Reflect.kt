package sh.wheeel.shell.bridge

import android.content.ContextWrapper
import android.view.View
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything that crosses the bridge passes through here — construct,
 * invoke, static, field access, and the Arg decoding that feeds them.
 * Every call is checked against the capability's list and the fixed deny
 * list before reflection touches it.
 */
class Reflect(
  val app: com.facebook.react.bridge.ReactApplicationContext,
  val capability: String
) {
  private val appPackage: String = app.packageName ?: ""
  val cacheDir: File by lazy { CapabilityDirs.cacheOf(app, capability) }
  val filesDir: File by lazy { CapabilityDirs.filesOf(app, capability) }
  private val roots: List<String> by lazy {
    listOf(cacheDir.canonicalPath, filesDir.canonicalPath)
  }

  /**
   * Constructing any of these opens its argument, so a path given as their
   * first argument has to stay inside this capability's directories.
   */
  private val fileOpeners = setOf(
    "java.io.FileOutputStream", "java.io.FileInputStream", "java.io.RandomAccessFile",
    "java.io.FileReader", "java.io.FileWriter", "java.io.PrintWriter", "java.io.PrintStream",
    "java.util.zip.ZipFile",
  )

  /**
   * The content provider authorities this app declares; empty if they cannot
   * be read.
   */
  private val ownAuthorities: Set<String> by lazy {
    try {
      @Suppress("DEPRECATION")
      app.packageManager.getPackageInfo(appPackage, android.content.pm.PackageManager.GET_PROVIDERS)
        .providers
        ?.flatMap { (it.authority ?: "").split(';') }
        ?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    } catch (t: Throwable) { emptySet() }
  }

  /** A view gets the current activity in place of the session's context. */
  private fun viewContext(s: BridgeSession, c: Class<*>, values: Array<Any?>) {
    if (View::class.java.isAssignableFrom(c)) {
      val activity = app.currentActivity ?: return
      val context = s.context()
      for (i in values.indices) if (values[i] === context) values[i] = ContextWrapper(activity)
    }
  }

  // ----- the four operations: construct, invoke, static, field -------

  fun construct(s: BridgeSession, name: String, argsJson: JSONArray): String {
    val c = named(s, name)
    deny(c, "<init>")
    if (Modifier.isAbstract(c.modifiers) || c.isInterface)
      throw BridgeRefusal("${c.name} is abstract and cannot be constructed")
    val args = decodeAll(s, argsJson)
    guardFileOpen(c, args)
    val (ctor, vals) = pick(c.constructors.toList(), { it.parameterTypes }, { it.isVarArgs }, args)
      ?: throw noOverload(c.name, "<init>", args)
    viewContext(s, c, vals)
    val o = ctor.newInstance(*vals)
    if (o is File) requireInside(o)
    guardUrlObject(o) // a constructed URL is just as openable as a string one
    return Json.stringify(encode(s, o))
  }

  fun invoke(s: BridgeSession, handle: Int, method: String, argsJson: JSONArray): String {
    val o = s.get(handle)
    val c = o.javaClass
    // The receiver's own class has to be allowed by the capability's list.
    if (!BridgeRules.allowedObject(s.allowed, c)) throw BridgeRefusal(
      "refused: ${c.name}.$method: ${c.name} is not (a subclass of) a " +
      "class in this capability's android list; declare " + BridgeRules.declarable(c))
    deny(c, method)
    if (o is File) requireInside(o) // a free-standing handle carrying a path is not an escape
    guardUrlObject(o) // nor is a URL or a connection standing on its own
    val args = decodeAll(s, argsJson)
    guardFileArgs(args) // …and neither is its argument naming a path

    val sameName = c.methods.filter { it.name == method && !Modifier.isStatic(it.modifiers) }
    if (sameName.isEmpty()) throw BridgeRefusal("${c.name} has no public method $method")
    val (picked, vals) = pick(sameName, { it.parameterTypes }, { it.isVarArgs }, args)
      ?: throw noOverload(c.name, method, args)
    val m = accessible(picked)
    deny(picked.declaringClass, method); deny(m.declaringClass, method)
    val r = m.invoke(o, *vals)
    guardUrlObject(r)
    return Json.stringify(encode(s, r))
  }

  fun invokeStatic(s: BridgeSession, name: String, member: String, argsJson: JSONArray): String {
    val c = named(s, name)
    deny(c, member)
    val args = decodeAll(s, argsJson)
    guardFileArgs(args)
    val methods = c.methods.filter { it.name == member && Modifier.isStatic(it.modifiers) }
    if (methods.isEmpty()) {
      if (args.isNotEmpty()) throw BridgeRefusal("${c.name} has no public static method $member")
      // With no arguments and no such method, read a static field instead.
      val f = try { c.getField(member) } catch (e: NoSuchFieldException) {
        throw BridgeRefusal("${c.name} has no public static method or field $member")
      }
      if (!Modifier.isStatic(f.modifiers))
        throw BridgeRefusal("${c.name}.$member is an instance field; " +
          "read it with android.field(handle, …)")
      deny(f.declaringClass, member)
      return Json.stringify(encode(s, f.get(null)))
    }
    val (picked, vals) = pick(methods, { it.parameterTypes }, { it.isVarArgs }, args)
      ?: throw noOverload(c.name, member, args)
    val m = accessible(picked); deny(picked.declaringClass, member)
    val r = m.invoke(null, *vals)
    guardUrlObject(r)
    return Json.stringify(encode(s, r))
  }

  fun readField(s: BridgeSession, target: JSONObject, name: String): String {
    val (c, inst) = fieldTarget(s, target, name)
    val f = try { c.getField(name) } catch (e: NoSuchFieldException) {
      throw BridgeRefusal("${c.name} has no public field $name")
    }
    if (inst == null && !Modifier.isStatic(f.modifiers))
      throw BridgeRefusal("${c.name}.$name is an instance field; read it on a handle")
    deny(f.declaringClass, name)
    return Json.stringify(encode(s, f.get(inst)))
  }

  fun writeField(s: BridgeSession, target: JSONObject, name: String, valueJson: Any?) {
    val (c, inst) = fieldTarget(s, target, name)
    val f = try { c.getField(name) } catch (e: NoSuchFieldException) {
      throw BridgeRefusal("${c.name} has no public field $name")
    }
    if (Modifier.isFinal(f.modifiers))
      throw BridgeRefusal("${c.name}.$name is final")
    if (inst == null && !Modifier.isStatic(f.modifiers))
      throw BridgeRefusal("${c.name}.$name is an instance field; set it on a handle")
    // Gated at the field's declaring class, as the invoke paths gate methods.
    deny(f.declaringClass, name)
    val arg = decode(s, valueJson)
    guardFileArgs(listOf(arg)) // assigning a path is checked like passing one
    fit(arg, f.type)?.let { f.set(inst, it.value) }
      ?: throw BridgeRefusal(
        "cannot assign a $arg to ${c.name}.$name (${f.type.name})")
  }

  private fun fieldTarget(s: BridgeSession, target: JSONObject, name: String): Pair<Class<*>, Any?> {
    if (target.has("\$h")) {
      val o = s.get(target.getInt("\$h"))
      val c = o.javaClass
      if (!BridgeRules.allowedObject(s.allowed, c)) throw BridgeRefusal(
        "refused: ${c.name}.$name: ${c.name} is not (a subclass of) a class " +
        "in this capability's android list; declare " + BridgeRules.declarable(c))
      deny(c, name)
      return c to o
    }
    if (target.has("\$c")) {
      val c = named(s, target.getString("\$c")); deny(c, name)
      return c to null
    }
    throw BridgeRefusal("a field target is a handle or a class")
  }

  // ----- resolution and gating ---------------------------------------

  fun named(s: BridgeSession, name: String): Class<*> {
    val c = load(name)
    if (!BridgeRules.allowedName(s.allowed, c.name) && !BridgeRules.allowedName(s.allowed, name))
      throw BridgeRefusal("refused: $name is not in this capability's android list")
    BridgeRules.classDenied(c, appPackage)
      ?.let { throw BridgeRefusal("refused: $name is on the bridge's deny list ($it)") }
    return c
  }

  /** Name to Class, through BridgeRules; a missing class is a refusal. */
  private fun load(name: String): Class<*> = try {
    BridgeRules.resolveClass(name, javaClass.classLoader)
  } catch (e: ClassNotFoundException) {
    throw BridgeRefusal("no class $name on this phone")
  }

  private fun deny(c: Class<*>, member: String) =
    BridgeRules.memberDenied(c, member, appPackage)?.let {
      val what = if (member == "<init>") "new " + c.name else c.name + "." + member
      throw BridgeRefusal("refused: $what is on the bridge's deny list ($it)")
    }

  /**
   * Check the constructor's arguments like any call's, and keep the first
   * argument of a file opener, when it is a string, inside this capability's
   * directories.
   */
  private fun guardFileOpen(c: Class<*>, args: List<Arg>) {
    guardFileArgs(args)
    if (c.name in fileOpeners) (args.firstOrNull() as? Arg.Str)?.let { requireInside(File(it.v)) }
  }

  /**
   * Check every argument that can name a file or a URL: strings, Files, Uris,
   * URLs and their connections, and anything that is a `java.nio.file.Path`.
   * Object arrays and lists are looked inside.
   */
  private fun guardFileArgs(args: List<Arg>) {
    fun look(a: Arg) {
      when (a) {
        is Arg.Str -> guardPathString(a.v)
        is Arg.Obj -> when (val v = a.v) {
          is File -> requireInside(v)
          is String -> guardPathString(v)
          is android.net.Uri -> guardUri(v)
          is java.net.URL, is java.net.URI, is java.net.URLConnection -> guardUrlObject(v)
          else -> if (BridgeRules.supertypes(v.javaClass).any { it.name == "java.nio.file.Path" }) requireInside(File(v.toString()))
        }
        is Arg.TypedArray -> (a.v as? Array<*>)?.map { e -> if (e == null) null else if (e is String) Arg.Str(e) else Arg.Obj(e) }?.filterNotNull()?.let { guardFileArgs(it) }
        is Arg.Items -> guardFileArgs(a.items)
        else -> {}
      }
    }
    args.forEach(::look)
  }

  /**
   * A string that may name something to open: a `content:` URI is checked by
   * its authority, a `file:` URL and an absolute path by their location, and a
   * relative path only when it, or the folder it would be made in, exists.
   */
  private fun guardPathString(s: String) {
    val t = BridgeRules.urlSpec(s)
    when {
      t.startsWith("content:", true) -> guardAuthority(runCatching { android.net.Uri.parse(t).authority }.getOrNull(), s)
      t.startsWith("file:", true) -> {
        // Only the part before a `!/` names the file on disk.
        val inner = t.substringBefore("!/")
        requireInside(File(runCatching { android.net.Uri.parse(inner).path }.getOrNull() ?: "/"))
      }
      t.startsWith("/") && t.length > 1 -> requireInside(File(t))
      t.contains('/') && ':' !in t -> {
        val onDisk = runCatching {
          val f = File(t)
          f.exists() || f.absoluteFile.parentFile?.exists() == true
        }.getOrDefault(false)
        if (onDisk) requireInside(File(t))
      }
    }
  }

  /** A `file` Uri is checked by its path, a `content` Uri by its authority. */
  private fun guardUri(u: android.net.Uri) {
    u.scheme?.trim()?.let { scheme ->
      when {
        scheme.equals("file", true) -> requireInside(File(u.path ?: "/"))
        scheme.equals("content", true) -> guardAuthority(u.authority, u.toString())
      }
    }
  }

  /** A URL an object stands in for — the same family of strings, wearing another hat. */
  private fun guardUrlObject(v: Any?) {
    val s = when (v) {
      is java.net.URL -> v.toExternalForm()
      is java.net.URI -> v.toString()
      is java.net.URLConnection -> v.url?.toExternalForm()
      else -> null
    } ?: return
    val t = BridgeRules.urlSpec(s)
    when {
      t.startsWith("file:", true) || t.startsWith("content:", true) -> guardPathString(t)
      // A `jar:` or `url:` URL is refused unless it wraps plain http(s).
      (s.trim().startsWith("jar:", true) || s.trim().startsWith("url:", true)) && !t.startsWith("http:", true) && !t.startsWith("https:", true) ->
        throw BridgeRefusal("refused: $s is not a URL this capability may open")
    }
  }

  private fun guardAuthority(authority: String?, what: String) {
    val a = authority?.trim() ?: return
    // The app's own package, or an authority beneath it.
    val own = a.lowercase()
    val mine = appPackage.lowercase().let { it.isNotEmpty() && (own == it || own.startsWith("$it.")) }
    // An authority declared in this app's manifest.
    val byExactName = ownAuthorities.any { it.lowercase() == own }
    // A provider the system resolves to this app's package.
    val ownedAtTheOs = !byExactName && !mine && runCatching {
      @Suppress("DEPRECATION") app.packageManager.resolveContentProvider(own, 0)?.packageName == appPackage
    }.getOrDefault(false)
    if (mine || byExactName || ownedAtTheOs) throw BridgeRefusal(
      "refused: $what names a content provider of this app ($own); " +
        "capabilities may not open the app's own files")
  }

  /** Keep the file inside this capability's own cache or files directory. */
  private fun requireInside(f: File) {
    val p = f.canonicalPath
    if (roots.none { p == it || p.startsWith("$it/") })
      throw BridgeRefusal("refused: $p is outside this capability's cache and files directories ($capability)")
  }

  // ----- the Arg protocol, both directions ---------------------------

  private fun decodeAll(s: BridgeSession, a: JSONArray): List<Arg> =
    (0 until a.length()).map { decode(s, a.opt(it)) }

  /** Wire → Arg. Numbers keep no declared width; the parameter decides
   *  what they become, so overload resolution needs nothing from the author. */
  fun decode(s: BridgeSession, j: Any?): Arg {
    if (j == null || j == JSONObject.NULL) return Arg.Null
    return when (j) {
      is Boolean -> Arg.Bool(j)
      is Int, is Long, is Double -> Arg.Num(j)
      is Number -> Arg.Num(j.toDouble())
      is String -> Arg.Str(j)
      is JSONArray -> Arg.Items(decodeAll(s, j))
      is JSONObject -> when {
        j.has("\$h") -> Arg.Obj(s.get(j.getInt("\$h")))
        j.has("\$c") -> Arg.Cls(named(s, j.getString("\$c")))
        j.has("\$t") -> typed(s, j.getString("\$t"), j.opt("v"), j.optString("of", ""))
        else -> throw BridgeRefusal("an object argument must be a handle, a class or a typed value")
      }
      else -> throw BridgeRefusal("unsupported argument ${j.javaClass.simpleName}")
    }
  }

  private fun typed(s: BridgeSession, t: String, v: Any?, of: String): Arg = when (t) {
    "array" -> {
      val items = v as? JSONArray ?: throw BridgeRefusal("a typed array needs a list in v")
      val comp = primitive(of) ?: load(of).also {
        BridgeRules.classDenied(it, appPackage)?.let { why ->
          throw BridgeRefusal("refused: $of is on the bridge's deny list ($why)")
        }
      }
      val arr = java.lang.reflect.Array.newInstance(comp, items.length())
      for (i in 0 until items.length()) {
        val el = decode(s, items.opt(i))
        fit(el, comp)?.let { java.lang.reflect.Array.set(arr, i, it.value) }
          ?: throw BridgeRefusal("item $i ($el) does not fit an array of $of")
      }
      Arg.TypedArray(arr)
    }
    else -> {
      val p = primitive(t) ?: throw BridgeRefusal("unknown typed value '$t'")
      val value: Any = when (p) {
        Boolean::class.java -> v == true
        Char::class.java ->
          when {
            v is String && v.isNotEmpty() -> v[0]
            v is Number -> v.toInt().toChar()
            else -> 0.toChar()
          }
        else -> castNumber(v as? Number
          ?: throw BridgeRefusal("a typed ${t} needs a number"), p)
      }
      Arg.Prim(p, value)
    }
  }

  private fun primitive(name: String): Class<*>? = when (name) {
    "boolean" -> Boolean::class.java
    "byte" -> Byte::class.java
    "short" -> Short::class.java
    "char" -> Char::class.java
    "int" -> Int::class.java
    "long" -> Long::class.java
    "float" -> Float::class.java
    "double" -> Double::class.java
    else -> null
  }

  // ----- overload resolution -----------------------------------------
  //
  // Candidates are tried in a fixed order (sorted by their parameter type
  // names), scored by how specifically each argument fits, and the LOWEST
  // total wins — ties keep the earliest.

  /** Primitive to box and back, and the widenings each primitive allows, in order. */
  private val boxes = mapOf<Class<*>, Class<*>>(Int::class.java to Int::class.javaObjectType, Long::class.java to Long::class.javaObjectType, Float::class.java to Float::class.javaObjectType, Double::class.java to Double::class.javaObjectType, Short::class.java to Short::class.javaObjectType, Byte::class.java to Byte::class.javaObjectType, Char::class.java to Char::class.javaObjectType, Boolean::class.java to Boolean::class.javaObjectType)
  private val unboxes = boxes.entries.associate { (p, b) -> b to p }
  private val widening = mapOf<Class<*>, List<Class<*>>>(
  Byte::class.java to listOf(Short::class.java, Int::class.java, Long::class.java, Float::class.java, Double::class.java),
  Short::class.java to listOf(Int::class.java, Long::class.java, Float::class.java, Double::class.java),
  Char::class.java to listOf(Int::class.java, Long::class.java, Float::class.java, Double::class.java),
  Int::class.java to listOf(Long::class.java, Float::class.java, Double::class.java),
  Long::class.java to listOf(Float::class.java, Double::class.java),
  Float::class.java to listOf(Double::class.java),
  )

  /**
   * Pick the cheapest overload and return its arguments already adapted to
   * its parameters. A varargs candidate is also tried with its trailing
   * arguments gathered into one list, at a penalty of 30.
   */
  private fun <T> pick(
    cands: List<T>,
    params: (T) -> Array<Class<*>>,
    varargs: (T) -> Boolean,
    args: List<Arg>
  ): Pair<T, Array<Any?>>? {
    var best: Pair<T, Array<Any?>>? = null
    var bestCost = Int.MAX_VALUE
    for (cand in cands.sortedBy { params(it).joinToString { p -> p.name } }) {
      val ps = params(cand)
      val views = buildList {
        if (ps.size == args.size) add(args to 0)
        if (varargs(cand) && ps.isNotEmpty() && args.size >= ps.size - 1)
          add((args.take(ps.size - 1) + Arg.Items(args.drop(ps.size - 1))) to 30)
      }
      view@ for ((view, penalty) in views) if (view.size == ps.size) {
        val out = arrayOfNulls<Any?>(ps.size)
        var total = penalty
        for (i in ps.indices) {
          val fit = fit(view[i], ps[i]) ?: continue@view
          total += fit.cost
          out[i] = fit.value
        }
        if (total < bestCost) {
          best = cand to out
          bestCost = total
        }
      }
    }
    return best
  }

  private fun isGeneral(p: Class<*>) =
    p == Any::class.java || p == java.io.Serializable::class.java ||
    p == Comparable::class.java

  /** Cost of passing one argument under a parameter, or null if it can't. */
  fun fit(a: Arg, p: Class<*>): Fit? = when (a) {
    is Arg.Null -> if (p.isPrimitive) null else Fit(2, null)
    is Arg.Bool -> when {
      p == Boolean::class.java -> Fit(0, a.v)
      p == Boolean::class.javaObjectType -> Fit(10, a.v)
      isGeneral(p) -> Fit(20, a.v)
      else -> null
    }
    is Arg.Num -> fitNumber(a.v, p)
    is Arg.Prim -> fitPrimitive(a, p)
    is Arg.Str -> when {
      p == String::class.java -> Fit(0, a.v)
      p == CharSequence::class.java -> Fit(1, a.v) // args travel as Strings
      isGeneral(p) -> Fit(20, a.v)
      // A one-character string can stand for a char.
      (p == Char::class.java || p == Char::class.javaObjectType) &&
        a.v.length == 1 -> Fit(15, a.v[0])
      else -> null
    }
    is Arg.Obj -> {
      if (p.isPrimitive) null
      else if (!p.isInstance(a.v)) null
      else if (a.v.javaClass == p) Fit(0, a.v)
      else if (p == Any::class.java) Fit(20, a.v)
      // An interface costs a flat 6; a class costs its distance up the
      // superclass chain.
      else if (p.isInterface) Fit(6, a.v)
      else Fit(1 + generateSequence<Class<*>>(a.v.javaClass) { it.superclass }
        .indexOfFirst { it == p }.coerceAtLeast(0), a.v)
    }
    is Arg.Cls -> when {
      p == Class::class.java -> Fit(0, a.v)
      isGeneral(p) -> Fit(20, a.v)
      else -> null
    }
    is Arg.TypedArray -> when {
      a.v.javaClass == p -> Fit(0, a.v)
      p.isInstance(a.v) -> Fit(3, a.v)
      else -> null
    }
    is Arg.Items -> fitItems(a.items, p)
  }

  /** Numbers fit by value; the parameter decides the width. */
  private fun fitNumber(n: Number, p: Class<*>): Fit? {
    val d = n.toDouble()
    val isInt = n is Int || n is Long || (!d.isInfinite() && !d.isNaN() && d == kotlin.math.floor(d))
    val fitsInt = isInt && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE
    // A boxed parameter costs 10 more than its primitive.
    val prim = if (p.isPrimitive) p else unboxes[p]
    if (prim != null) {
      var cost: Int
      var v: Any? = null
      when (prim) {
        Int::class.java -> {
          // BridgeRules.intArg decides whether the value may pass as an int.
          v = BridgeRules.intArg(d) ?: return null
          cost = if (fitsInt) 0 else 2 }
        Long::class.java -> { cost = if (fitsInt) 1 else if (isInt) 0 else return null }
        Float::class.java -> { cost = if (isInt) 2 else 1 }
        Double::class.java -> cost = if (isInt) 3 else 0
        Short::class.java -> { if (isInt && d >= Short.MIN_VALUE && d <= Short.MAX_VALUE) cost = 4 else return null }
        Byte::class.java -> { if (isInt && d >= Byte.MIN_VALUE && d <= Byte.MAX_VALUE) cost = 5 else return null }
        else -> return null
      }
      return Fit(cost + (if (!p.isPrimitive) 10 else 0),
        v ?: castNumber(n, prim)) }
    if (p == Number::class.java || isGeneral(p)) {
      val box = if (fitsInt) d.toInt() else if (isInt) d.toLong() else d
      return Fit(20, box)
    }
    return null
  }

  /** A typed value names its source width; only widenings are offered. */
  private fun fitPrimitive(a: Arg.Prim, p: Class<*>): Fit? {
    if (p == a.type) return Fit(0, a.v)
    if (p == boxes[a.type]) return Fit(10, a.v)
    val o = widening[a.type]?.indexOf(p) ?: -1
    if (o >= 0) {
      val n = (if (a.v is Char) a.v.code else a.v) as Number
      return Fit(5 + o, castNumber(n, p))
    }
    if (p == Number::class.java && a.v is Number) return Fit(20, a.v)
    if (isGeneral(p)) return Fit(20, a.v)
    return null
  }

  /** A list argument fits an array parameter (each item fitting the
   *  component), or any parameter an ArrayList can be passed to. */
  private fun fitItems(items: List<Arg>, p: Class<*>): Fit? = when {
    p.isArray -> {
      val comp = p.componentType!!
      val arr = java.lang.reflect.Array.newInstance(comp, items.size)
      var cost = 1
      for (i in items.indices) {
        val f = fit(items[i], comp) ?: return null
        cost += f.cost
        java.lang.reflect.Array.set(arr, i, f.value)
      }
      Fit(cost, arr)
    }
    p.isAssignableFrom(java.util.ArrayList::class.java) -> {
      val list = items.map { (fit(it, Any::class.java) ?: return null).value }
      Fit(if (p == Any::class.java) 20 else 8, list)
    }
    else -> null
  }

  private fun castNumber(n: Number, p: Class<*>): Any = when (p) {
    Int::class.java -> n.toInt()
    Long::class.java -> n.toLong()
    Float::class.java -> n.toFloat()
    Double::class.java -> n.toDouble()
    Short::class.java -> n.toShort()
    Byte::class.java -> n.toByte()
    Char::class.java -> n.toInt().toChar()
    else -> n
  }

  /** A method of a non-public class is called through a public supertype
      that declares it, when there is one. */
  private fun accessible(m: Method): Method {
    if (!Modifier.isPublic(m.declaringClass.modifiers)) {
      for (c in BridgeRules.supertypes(m.declaringClass))
        if (Modifier.isPublic(c.modifiers)) {
          try { return c.getMethod(m.name, *m.parameterTypes) } catch (e: NoSuchMethodException) {}
        }
      // Otherwise try to open the method itself.
      runCatching { m.isAccessible = true }
    }
    return m
  }

  private fun noOverload(cls: String, member: String, args: List<Arg>): BridgeRefusal {
    val kind = if (member == "<init>") "new $cls" else "$cls.$member"
    return BridgeRefusal("no overload of $kind takes (${args.joinToString(", ")})")
  }

  // ----- results again --------------------------------------------------

  /** Result → wire: null, booleans, numbers and strings as JSON values
      (NaN and infinities as null), primitive arrays of up to 100 000 items
      as JSON arrays, and everything else as a handle. */
  fun encode(s: BridgeSession, v: Any?): Any = when (v) {
    null, Unit -> JSONObject.NULL
    is Boolean, is Int, is Long, is String -> v
    is Short -> v.toInt()
    is Byte -> v.toInt()
    is Float ->
      if (v.isNaN() || v.isInfinite()) JSONObject.NULL
      else v.toDouble()
    is Double -> if (v.isNaN() || v.isInfinite()) JSONObject.NULL else v
    is Char -> v.toString()
    // Primitive arrays become JSON arrays; larger ones, and object arrays,
    // travel as handles.
    is IntArray -> if (v.size <= BridgeRules.MAX_ARRAY) JSONArray().apply { v.forEach { put(it) } } else handle(s, v)
    is LongArray -> if (v.size <= BridgeRules.MAX_ARRAY) JSONArray().apply { v.forEach { put(it) } } else handle(s, v)
    is ShortArray -> if (v.size <= BridgeRules.MAX_ARRAY) JSONArray().apply { v.forEach { put(it.toInt()) } } else handle(s, v)
    is ByteArray -> if (v.size <= BridgeRules.MAX_ARRAY) JSONArray().apply { v.forEach { put(it.toInt()) } } else handle(s, v)
    is BooleanArray -> if (v.size <= BridgeRules.MAX_ARRAY) JSONArray().apply { v.forEach { put(it) } } else handle(s, v)
    is CharArray -> if (v.size <= BridgeRules.MAX_ARRAY) JSONArray().apply { v.forEach { put(it.toString()) } } else handle(s, v)
    is FloatArray -> if (v.size <= BridgeRules.MAX_ARRAY) JSONArray().apply { v.forEach { put(if (kotlin.math.abs(it) <= Float.MAX_VALUE) it.toDouble() else JSONObject.NULL) } } else handle(s, v)
    is DoubleArray -> if (v.size <= BridgeRules.MAX_ARRAY) JSONArray().apply { v.forEach { put(if (kotlin.math.abs(it) <= Double.MAX_VALUE) it else JSONObject.NULL) } } else handle(s, v)
    else -> handle(s, v)
  }

  private fun handle(s: BridgeSession, v: Any): JSONObject {
    BridgeRules.classDenied(v.javaClass, appPackage)?.let { why ->
      throw BridgeRefusal("refused: the result is a ${v.javaClass.name}, " +
        "which is on the bridge's deny list ($why)")
    }
    return JSONObject().put("\$h", s.put(v)).put("cls", v.javaClass.name)
  }
}
