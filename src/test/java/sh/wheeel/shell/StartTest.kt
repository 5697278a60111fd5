/*
 * Checks that WheeelApkInspect answers isInstalled through the Host: true for the shell's own
 * package and false for a package that is not installed.
 */
package sh.wheeel.shell

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.wheeel.shell.host.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun packageModulesAnswerThroughTheHost() {
        val host = Host()
        assertEquals(true, host.call("WheeelApkInspect", "isInstalled", JSONArray("[\"sh.wheeel.shell\"]")).value)
        assertEquals(false, host.call("WheeelApkInspect", "isInstalled", JSONArray("[\"no.such.app\"]")).value)
    }
}
