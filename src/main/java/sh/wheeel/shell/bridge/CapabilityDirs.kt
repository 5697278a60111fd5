package sh.wheeel.shell.bridge

import android.content.Context
import java.io.File

/**
 * Each capability's own cache and files folders, beneath two roots of their own inside the app's
 * cache and files folders, so the app's own files lie outside every capability.
 */
object CapabilityDirs {
  /** A session id as one safe path segment: every character but letters, digits and '-' is
   *  written as `_` and its hex code, so no two ids meet and none is "", "." or "..". */
  fun nameOf(session: String): String =
    session.map { if (it.isLetterOrDigit() && it.code < 128 || it == '-') "$it" else "_%04x".format(it.code) }
      .joinToString("").ifEmpty { "_" }

  fun cacheRoot(ctx: Context): File = File(ctx.cacheDir, "capabilities").apply { mkdirs() }

  fun filesRoot(ctx: Context): File = File(ctx.filesDir, "capabilities").apply { mkdirs() }

  fun cacheOf(ctx: Context, name: String): File = File(cacheRoot(ctx), name).apply { mkdirs() }

  fun filesOf(ctx: Context, name: String): File = File(filesRoot(ctx), name).apply { mkdirs() }
}
