// Stand-in for React Native's start: runs a file of calls (-Dcalls=FILE) through Host, one a
// line, under Robolectric with native graphics (pictures decode for real), printing each answer
// and event as a line of JSON.
package sh.wheeel.shell.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellHost {
    @Test
    fun run() {
        val calls = System.getProperty("calls")?.takeIf { it.isNotBlank() && !it.startsWith("\${") } ?: return
        val host = Host { synchronized(System.out) { println(it) } }
        File(calls).forEachLine { host.line(it) }
        host.pass(500)
    }
}
