package sh.wheeel.shell.bridge

import java.lang.reflect.InvocationTargetException

fun describe(e: Throwable): String {
    var t: Throwable = e
    // Unwraps nested reflection wrappers, stopping where a cause is null.
    while (t is InvocationTargetException) t = t.cause ?: break
    if (t is BridgeRefusal) return t.message ?: "refused"
    return "${t.javaClass.name}: ${t.message ?: "(no message)"}"
}
